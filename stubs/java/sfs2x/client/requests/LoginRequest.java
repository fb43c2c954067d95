/*
 * Stand-in for the SmartFoxServer 2X Java client API, which no package registry serves: a small
 * working client with only the members that ClientServices, the engine stand-in and the game-server
 * stand-in (sfs2x.server.StandInServer) use.
 */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public class LoginRequest extends BaseRequest
{
    public LoginRequest(String userName, String password, String zoneName, SFSObject params)
    {
        super("login");
        message.putUtfString("u", userName == null ? "" : userName);
        message.putUtfString("w", password == null ? "" : password);
        message.putUtfString("z", zoneName == null ? "" : zoneName);
        message.putSFSObject("p", params);
    }
}
