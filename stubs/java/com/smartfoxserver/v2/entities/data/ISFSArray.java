/*
 * Stand-in for the SmartFoxServer 2X Java client API, which no package registry serves: a small
 * working client with only the members that ClientServices, the engine stand-in and the game-server
 * stand-in (sfs2x.server.StandInServer) use.
 */
package com.smartfoxserver.v2.entities.data;

import java.util.Iterator;

public interface ISFSArray
{
    Iterator<SFSDataWrapper> iterator();
    
    int size();
}
