/*
 * Stand-in for the SmartFoxServer 2X Java client API, which no package registry serves: a small
 * working client with only the members that ClientServices, the engine stand-in and the game-server
 * stand-in (sfs2x.server.StandInServer) use.
 */
package sfs2x.client;

import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.requests.BaseRequest;

/**
 * The client: one TCP connection to the server, on which SFSObject messages travel both ways.
 * Each message from the server names its event under "e"; the event is dispatched, on the
 * connection's thread, to the listeners of that type.
 */
public class SmartFox
{
    private static final int CONNECT_TIMEOUT_MS = 5000;
    
    private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
    private volatile Socket socket;
    private volatile boolean connected;
    private DataOutputStream out;
    private volatile User mySelf;
    private volatile Room lastJoinedRoom;
    
    /**
     * The debug flag is ignored in this stub, whereas the SmartFoxServer client turns on its debug
     * logging with it.
     */
    public SmartFox(boolean debug)
    {
    }
    
    /**
     * Gives a fixed text in this stub, where the SmartFoxServer client gives its own API version.
     */
    public String getVersion()
    {
        return "stand-in 1.0";
    }
    
    public synchronized void addEventListener(String type, IEventListener listener)
    {
        List<IEventListener> list = listeners.get(type);
        if (list == null)
            listeners.put(type, list = new ArrayList<IEventListener>());
        list.add(listener);
    }
    
    public synchronized void removeAllEventListeners()
    {
        listeners.clear();
    }
    
    /** Connects on a new thread; the outcome comes as a "connection" event with "success". */
    public void connect(final String host, final int port)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Socket s = new Socket();
                DataInputStream in;
                try
                {
                    s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                    synchronized (SmartFox.this)
                    {
                        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                        socket = s;
                        connected = true;
                    }
                }
                catch (IOException e)
                {
                    dispatch("connection", args("success", false, "errorMessage", e.toString()));
                    return;
                }
                dispatch("connection", args("success", true));
                read(s, in);
            }
        }, "SmartFox-connection").start();
    }
    
    public void disconnect()
    {
        Socket s = socket;
        if (s != null)
        {
            connected = false;
            try
            {
                s.close();
            }
            catch (IOException e)
            {
            }
        }
    }
    
    public boolean isConnected()
    {
        return connected;
    }
    
    public void send(BaseRequest request)
    {
        synchronized (this)
        {
            if (connected)
            {
                try
                {
                    request.getMessage().write(out);
                    out.flush();
                    return;
                }
                catch (IOException e)
                {
                    disconnect();
                }
            }
        }
        System.out.println("[SmartFox] Not connected, request dropped: " + request.getMessage());
    }
    
    public User getMySelf()
    {
        return mySelf;
    }
    
    public Room getLastJoinedRoom()
    {
        return lastJoinedRoom;
    }
    
    /** Reads the server's messages until the connection closes, then reports it lost. */
    private void read(Socket s, DataInputStream in)
    {
        try
        {
            while (true)
                received(SFSObject.read(in));
        }
        catch (IOException e)
        {
            boolean manual = !connected;
            connected = false;
            socket = null;
            mySelf = null;
            lastJoinedRoom = null;
            try
            {
                s.close();
            }
            catch (IOException e2)
            {
            }
            dispatch("connectionLost", args("reason", manual ? "manual" : "unknown"));
        }
    }
    
    /**
     * Turns a server message into its event: userId/userName become "user", roomId/roomName
     * "room"; the client's own user and last joined room follow login, join, leave and logout.
     */
    private void received(SFSObject message)
    {
        String type = message.getUtfString("e");
        Map<String, Object> arguments = new LinkedHashMap<String, Object>();
        User user = message.containsKey("userId") ? new User(message.getInt("userId"), message.getUtfString("userName")) : null;
        Room room = message.containsKey("roomId") ? new Room(message.getInt("roomId"), message.getUtfString("roomName")) : null;
        if (user != null)
            arguments.put("user", user);
        if (room != null)
            arguments.put("room", room);
        for (String key : new String[] { "zone", "errorMessage", "cmd" })
            if (message.containsKey(key))
                arguments.put(key, message.getUtfString(key));
        if (message.containsKey("params"))
            arguments.put("params", message.getSFSObject("params"));
        
        if ("login".equals(type))
            mySelf = user;
        else if ("roomJoin".equals(type))
            lastJoinedRoom = room;
        else if ("userExitRoom".equals(type) && lastJoinedRoom != null && room != null
                && room.getId() == lastJoinedRoom.getId() && user != null && mySelf != null && user.getId() == mySelf.getId())
            lastJoinedRoom = null;
        else if ("logout".equals(type))
        {
            mySelf = null;
            lastJoinedRoom = null;
        }
        dispatch(type, arguments);
    }
    
    private void dispatch(String type, Map<String, Object> arguments)
    {
        List<IEventListener> list;
        synchronized (this)
        {
            list = listeners.containsKey(type) ? new ArrayList<IEventListener>(listeners.get(type)) : null;
        }
        if (list == null)
            return;
        BaseEvent evt = new BaseEvent(type, arguments);
        for (IEventListener l : list)
        {
            try
            {
                l.dispatch(evt);
            }
            catch (SFSException e)
            {
                System.out.println("[SmartFox] Listener failed on " + type + ": " + e);
            }
        }
    }
    
    private static Map<String, Object> args(Object... keysAndValues)
    {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String)keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
