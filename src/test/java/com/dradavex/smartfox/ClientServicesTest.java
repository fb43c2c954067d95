/*
 * Drives the ClientServices singleton against a local StandInServer, checking each client call by
 * the callback line it makes the engine log. connectAndLogin runs the shared path of connect,
 * login and room join; the room name given there decides whether later requests go to the room or
 * to the zone. The client instance is shared by every test, so stopServer disconnects it after
 * each one before stopping the server. Authenticate is checked against a small JDK HttpServer, and
 * isObjectArray needs no network at all.
 */
package com.dradavex.smartfox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sixwaves.raftpirates.GameTestBase;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import sfs2x.server.StandInServer;

public class ClientServicesTest extends GameTestBase
{
    private final ClientServices client = ClientServices.getInstance();
    private StandInServer server;
    
    @After
    public void stopServer() throws Exception
    {
        // Runs after every test, including those that never started a server, which is why server
        // can still be null below.
        client.Disconnect();
        if (server != null)
            server.stop();
    }
    
    private void connectAndLogin(String room) throws Exception
    {
        // Port 0 lets the system pick a free port, which getPort reads back for the connect call.
        server = new StandInServer(0, room).start();
        client.Connect("127.0.0.1", server.getPort());
        // The connect callback arrives asynchronously; awaitEngine runs the main looper until the
        // line appears and returns it whole, so the full text can be compared.
        assertEquals("ClientServices.OnConnection(connection {success=true})", awaitEngine("ClientServices.OnConnection("));
        assertTrue(client.IsConnected());
        // The test expects the new user to get id 1 and to be joined to the server's room straight
        // after login.
        client.Login("ann", "secret", "Game", null);
        assertEquals("ClientServices.OnLogin(login {user=User(1, ann), zone=Game})", awaitEngine("ClientServices.OnLogin("));
        assertEquals("ClientServices.OnRoomJoin(roomJoin {user=User(1, ann), room=Room(1, " + room + ")})", awaitEngine("ClientServices.OnRoomJoin("));
    }
    
    @Test
    public void sessionInLimboSendsToZone() throws Exception
    {
        // In the room named Limbo, requests go to the zone: the response below carries no room
        // field, unlike the Arena case in the next test.
        connectAndLogin("Limbo");
        assertEquals(1, client.GetMyID());
        
        SFSObject obj = new SFSObject();
        obj.putInt("score", 42);
        client.SendRequest("submit", obj);
        assertEquals("ClientServices.OnExtensionResponse(extensionResponse {cmd=submit, params={score=42}})",
                awaitEngine("ClientServices.OnExtensionResponse("));
        
        // Each step waits for its callback before the next call, so Logout is sent only after the
        // room exit has been reported.
        client.LeaveRoom();
        assertEquals("ClientServices.OnUserExitRoom(userExitRoom {user=User(1, ann), room=Room(1, Limbo)})",
                awaitEngine("ClientServices.OnUserExitRoom("));
        client.Logout();
        awaitEngine("ClientServices.OnLogout(logout {zone=Game})");
        client.Disconnect();
        // A Disconnect called by the client is reported as a lost connection with reason manual.
        awaitEngine("ClientServices.OnConnectionLost(connectionLost {reason=manual})");
        assertFalse(client.IsConnected());
    }
    
    @Test
    public void requestsGoToTheJoinedRoomAndKeepAliveToZone() throws Exception
    {
        connectAndLogin("Arena");
        client.SendRequest("move", new SFSObject());
        // Arena is an ordinary room, so the move response names Room(1, Arena).
        assertEquals("ClientServices.OnExtensionResponse(extensionResponse {room=Room(1, Arena), cmd=move, params={}})",
                awaitEngine("ClientServices.OnExtensionResponse("));
        client.KeepAlive();
        // KeepAlive goes to the zone even while the user is in a room: its response has no room
        // field, and its params hold keep_alive=true.
        awaitEngine("ClientServices.OnExtensionResponse(extensionResponse {cmd=keep_alive, params={keep_alive=true}})");
        
        // After leaving, requests go to the zone again.
        client.LeaveRoom();
        awaitEngine("ClientServices.OnUserExitRoom(");
        client.SendRequest("move", new SFSObject());
        // Without a room the same move request reaches the zone, so the response loses its room
        // field.
        awaitEngine("ClientServices.OnExtensionResponse(extensionResponse {cmd=move, params={}})");
    }
    
    @Test
    public void refusedConnectAndEmptyLoginAreReported() throws Exception
    {
        int closedPort;
        // Opening and closing a socket on port 0 yields a free loopback port with nothing
        // listening on it, so the connect attempt below fails.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = s.getLocalPort();
        }
        client.Connect("127.0.0.1", closedPort);
        // Only the start of the line is compared, since the failure line goes on with error
        // details that the test does not fix.
        assertTrue(awaitEngine("ClientServices.OnConnection(").startsWith("ClientServices.OnConnection(connection {success=false"));
        assertFalse(client.IsConnected());
        
        server = new StandInServer(0, "Limbo").start();
        client.Connect("127.0.0.1", server.getPort());
        awaitEngine("ClientServices.OnConnection(connection {success=true})");
        client.Login("", "", "Game", null);
        // An empty user name is refused with OnLoginError and this message instead of OnLogin.
        awaitEngine("ClientServices.OnLoginError(loginError {errorMessage=User name is empty})");
    }
    
    @Test
    public void authenticateReadsTheAnswer() throws Exception
    {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A one-element array lets the handler lambda, which can only capture effectively final
        // locals, pass the raw query back to the test thread.
        final String[] query = new String[1];
        http.createContext("/auth", exchange -> {
            query[0] = exchange.getRequestURI().getRawQuery();
            // Any path ending in bad gets the ok=false body; every other path gets ok=true with
            // bbbId 7 and sessId s1.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("bad")
                    ? "{\"ok\":false}" : "{\"ok\":true,\"bbbId\":7,\"sessId\":\"s1\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try
        {
            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/auth";
            client.Authenticate("ann lee", "p&w", base);
            // The raw query shows the encoding: the space in ann lee becomes +, the & in p&w
            // becomes %26, and t=bbb is appended.
            assertEquals("u=ann+lee&p=p%26w&t=bbb", query[0]);
            assertTrue(client.isOK);
            assertEquals(7, client.bbbId);
            assertEquals("s1", client.sessId);
            // A failed login leaves out the ids: those fields keep their values
            client.Authenticate("ann", "pw", base + "/bad");
            assertFalse(client.isOK);
            assertEquals(7, client.bbbId);
        }
        finally
        {
            // stop(0) closes the server at once, without waiting for exchanges still open.
            http.stop(0);
        }
    }
    
    @Test
    public void isObjectArray()
    {
        SFSArray objects = new SFSArray();
        objects.addSFSObject(new SFSObject());
        SFSArray ints = new SFSArray();
        ints.addInt(3);
        assertTrue(ClientServices.isObjectArray(objects));
        assertFalse(ClientServices.isObjectArray(ints));
        // An empty array counts as an object array, as does one holding an SFSObject; an array
        // holding an int does not.
        assertTrue(ClientServices.isObjectArray(new SFSArray()));
    }
}
