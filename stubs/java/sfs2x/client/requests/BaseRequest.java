/*
 * Stand-in for the SmartFoxServer 2X Java client API, which no package registry serves: a small
 * working client with only the members that ClientServices, the engine stand-in and the game-server
 * stand-in (sfs2x.server.StandInServer) use.
 */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

/** A request as the message that goes to the server: its command under "c", then its values. */
public abstract class BaseRequest
{
    protected final SFSObject message = new SFSObject();
    
    protected BaseRequest(String command)
    {
        message.putUtfString("c", command);
    }
    
    public SFSObject getMessage()
    {
        return message;
    }
}
