/*
 * Stand-in for the SmartFoxServer 2X Java client API, which no package registry serves: a small
 * working client with only the members that ClientServices, the engine stand-in and the game-server
 * stand-in (sfs2x.server.StandInServer) use.
 */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

import sfs2x.client.entities.Room;

/** A command with parameters for the server's extension, to the zone or to one room. */
public class ExtensionRequest extends BaseRequest
{
    public ExtensionRequest(String extCmd, SFSObject params)
    {
        this(extCmd, params, null);
    }
    
    public ExtensionRequest(String extCmd, SFSObject params, Room room)
    {
        super("ext");
        message.putUtfString("cmd", extCmd);
        message.putSFSObject("p", params);
        if (room != null)
            message.putInt("r", room.getId());
    }
}
