/*
 * Stand-in for a SmartFoxServer 2X game server (the game's server is not rebuilt). It speaks the
 * wire of the client stand-in (sfs2x.client.SmartFox): a login gets a new user id, or loginError
 * for an empty name; a logged-in user joins the one room named at start; LeaveRoomRequest,
 * LogoutRequest and ExtensionRequest are answered. Nothing else.
 *
 * Start: java -cp target/classes sfs2x.server.StandInServer [port] [room]
 */
package sfs2x.server;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer implements Runnable
{
    private static final int ROOM_ID = 1;
    
    private final ServerSocket serverSocket;
    private final String roomName;
    private final AtomicInteger nextUserId = new AtomicInteger(1);
    
    /** Listens on the loopback address; port 0 takes a free one. */
    public StandInServer(int port, String roomName) throws IOException
    {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.roomName = roomName;
    }
    
    public int getPort()
    {
        return serverSocket.getLocalPort();
    }
    
    /** Accepts clients on a background thread. */
    public StandInServer start()
    {
        Thread t = new Thread(this, "StandInServer");
        t.setDaemon(true);
        t.start();
        return this;
    }
    
    public void stop() throws IOException
    {
        serverSocket.close();
    }
    
    public void run()
    {
        try
        {
            while (true)
            {
                final Socket client = serverSocket.accept();
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        serve(client);
                    }
                }, "StandInServer-client");
                t.setDaemon(true);
                t.start();
            }
        }
        catch (IOException e)
        {
            // closed by stop()
        }
    }
    
    private void serve(Socket client)
    {
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            int userId = 0;
            String userName = null;
            String zone = null;
            boolean inRoom = false;
            while (true)
            {
                SFSObject request = SFSObject.read(in);
                String command = request.getUtfString("c");
                if ("login".equals(command))
                {
                    userName = request.getUtfString("u");
                    if (userName.length() == 0)
                    {
                        SFSObject error = event("loginError", 0, null, false);
                        error.putUtfString("errorMessage", "User name is empty");
                        send(out, error);
                        continue;
                    }
                    userId = nextUserId.getAndIncrement();
                    zone = request.getUtfString("z");
                    SFSObject login = event("login", userId, userName, false);
                    login.putUtfString("zone", zone);
                    send(out, login);
                    inRoom = true;
                    send(out, event("roomJoin", userId, userName, true));
                }
                else if ("leaveRoom".equals(command) && inRoom)
                {
                    inRoom = false;
                    send(out, event("userExitRoom", userId, userName, true));
                }
                else if ("logout".equals(command) && userId != 0)
                {
                    userId = 0;
                    inRoom = false;
                    SFSObject logout = event("logout", 0, null, false);
                    logout.putUtfString("zone", zone);
                    send(out, logout);
                }
                else if ("ext".equals(command))
                {
                    SFSObject reply = event("extensionResponse", 0, null, request.containsKey("r") && request.getInt("r") == ROOM_ID);
                    reply.putUtfString("cmd", request.getUtfString("cmd"));
                    reply.putSFSObject("params", request.getSFSObject("p"));
                    send(out, reply);
                }
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
        finally
        {
            try
            {
                client.close();
            }
            catch (IOException e)
            {
            }
        }
    }
    
    /** A message for the client: the event's type, the user where there is one, and the room. */
    private SFSObject event(String type, int userId, String userName, boolean withRoom)
    {
        SFSObject m = new SFSObject();
        m.putUtfString("e", type);
        if (userName != null)
        {
            m.putInt("userId", userId);
            m.putUtfString("userName", userName);
        }
        if (withRoom)
        {
            m.putInt("roomId", ROOM_ID);
            m.putUtfString("roomName", roomName);
        }
        return m;
    }
    
    private static void send(DataOutputStream out, SFSObject m) throws IOException
    {
        m.write(out);
        out.flush();
    }
    
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9933;
        String room = args.length > 1 ? args[1] : "Lobby";
        StandInServer server = new StandInServer(port, room);
        System.out.println("Stand-in game server on 127.0.0.1:" + server.getPort() + ", room '" + room + "'");
        server.run();
    }
}
