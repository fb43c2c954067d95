/*
 * Tests HydraSocial's Facebook SDK calls end to end. Each test starts a local HTTP server that
 * records every request and answers with a profile, a friend list or an empty object, and a URL
 * handler installed once per JVM sends the SDK's https connections to it. Login is simulated by
 * opening a session with a ready token, or by answering the SDK's login Activity through the
 * launcher's result path. The tests then check what the engine is told and what the server
 * received.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.sixwaves.raftpirates.GameTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Facebook's servers are not here: the SDK's https requests go to a local server that answers
 * with JSON made by the test.
 */
public class SocialTest extends GameTestBase
{
    /**
     * Static because the https handler outlives any one test: the factory can be set only once per
     * JVM, so each test stores its server's port here for the handler to read.
     */
    private static volatile int graphPort;
    private HttpServer graph;
    /**
     * Method and URI of each request, in arrival order, as in GET /path?query.
     */
    private final List<String> requests = new ArrayList<String>();
    /**
     * JSON array served as data for FQL queries; each test sets it before asking for friends.
     */
    private volatile String friends = "[]";
    
    @Before
    public void serveGraph() throws Exception
    {
        // Port 0 lets the system pick a free loopback port, which is read back below.
        graph = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        graph.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + uri);
            // Profile requests get the fixed user 555, FQL queries get the current friends array,
            // and everything else gets an empty object.
            String body = uri.contains("/me?") ? "{\"id\":\"555\",\"first_name\":\"Ann\",\"name\":\"Ann Lee\"}"
                    : uri.contains("/fql?") ? "{\"data\":" + friends + "}" : "{}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is given in bytes, not characters, so the whole UTF-8 body is sent.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        graph.start();
        // Only the first test installs the handler, since a second setURLStreamHandlerFactory call
        // throws an Error.
        if (graphPort == 0)
        {
            // Non-https protocols get null, which leaves the JDK's own handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
            {
                // The SDK's requests, made on the local server with their method, headers and body
                // (the JDK's connection refuses the SDK's chunked mode on a GET).
                protected URLConnection openConnection(URL u)
                {
                    return new HttpURLConnection(u)
                    {
                        private HttpURLConnection local;
                        
                        private HttpURLConnection local() throws IOException
                        {
                            // The local connection is made on first use, copying the method and
                            // the first value of each header set by then.
                            if (local == null)
                            {
                                local = (HttpURLConnection)new URL("http", "127.0.0.1", graphPort, u.getFile()).openConnection();
                                local.setRequestMethod(method);
                                getRequestProperties().forEach((key, values) -> local.setRequestProperty(key, values.get(0)));
                            }
                            return local;
                        }
                        
                        public int getResponseCode() throws IOException { return local().getResponseCode(); }
                        public InputStream getInputStream() throws IOException { return local().getInputStream(); }
                        public OutputStream getOutputStream() throws IOException
                        {
                            // Output must be enabled before asking for the stream, or
                            // HttpURLConnection refuses it.
                            local().setDoOutput(true);
                            return local().getOutputStream();
                        }
                        // connect and disconnect do nothing; the request is made when a response
                        // or body stream is first asked for.
                        public void connect() {}
                        public void disconnect() {}
                        public boolean usingProxy() { return false; }
                    };
                }
            });
        }
        // Updated every test so the already installed handler reaches this test's server.
        graphPort = graph.getAddress().getPort();
        // The SDK keeps the application of the test that made the first Session; each test has its own.
        Field staticContext = Session.class.getDeclaredField("staticContext");
        staticContext.setAccessible(true);
        staticContext.set(null, null);
        // No session is carried over from an earlier test; the SDK is then set up with app id
        // 4242.
        Session.setActiveSession(null);
        social.facebookInitWithAppID("4242");
    }
    
    @After
    public void stopGraph()
    {
        // Stops at once, with no grace period for open exchanges.
        graph.stop(0);
    }
    
    /** A session opened offline with a token, reported through HydraSocial's own callback. */
    private Session login()
    {
        Session session = new Session(activity);
        Session.setActiveSession(session);
        session.open(AccessToken.createFromExistingAccessToken("tok1", null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email")), social.statusCallback);
        // Waits until the engine has been told of the login with token tok1.
        awaitEngine("HydraSocial.onFacebookDidLogin(tok1)");
        return session;
    }
    
    /** The login screen's permissions; it is cancelled, or answered with the given token. */
    private List<String> loginPermissions(String token) throws Exception
    {
        // The SDK starts its login Activity for a result; the test reads it off the shadow instead
        // of showing it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", started.intent.getComponent().getClassName());
        Object request = started.intent.getSerializableExtra("request");
        // The request's app id and permissions are private fields, read by reflection.
        Field appId = request.getClass().getDeclaredField("applicationId");
        Field permissions = request.getClass().getDeclaredField("permissions");
        appId.setAccessible(true);
        permissions.setAccessible(true);
        assertEquals("4242", appId.get(request));
        List<String> asked = (List<String>)permissions.get(request);
        // The result comes back through the launcher Activity, as the SDK's login screen gives it.
        Intent result = null;
        if (token != null)
        {
            // A successful result is built with the SDK's own private factory, so
            // authorizeCallback gets the same extra that the login screen would send.
            Method tokenResult = Class.forName("com.facebook.AuthorizationClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            tokenResult.setAccessible(true);
            result = new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable)tokenResult.invoke(null, request,
                    AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.WEB_VIEW, asked)));
        }
        // receiveResult calls the Activity's onActivityResult, which hands it to
        // HydraSocial.authorizeCallback.
        shadowOf(activity).receiveResult(started.intent, token == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        awaitEngine(token == null ? "HydraSocial.onFacebookDidNotLogin()" : "HydraSocial.onFacebookDidLogin(" + token + ")");
        return asked;
    }
    
    @Test
    public void signIn() throws Exception
    {
        assertFalse(social.facebookIsSessionValid());
        // The permission string is split on commas and trimmed, so email, user_friends gives two
        // names.
        social.facebookAuthorize("email, user_friends");
        assertEquals(Arrays.asList("email", "user_friends"), loginPermissions(null));
        // With no argument the login asks for no extra permissions.
        social.facebookAuthorize();
        assertTrue(loginPermissions(null).isEmpty());
        
        login();
        // After login the engine gets the uid from the profile reply, the token and the app id;
        // awaitEngine returns the matching call for the comparison.
        assertEquals("HydraSocial.onFacebookReadyToAuth(555, tok1, 4242)", awaitEngine("HydraSocial.onFacebookReadyToAuth("));
        assertEquals("555", social.facebookUid());
        // The names come from the profile reply served for /me.
        assertEquals("Ann", social.facebookFirstName());
        assertEquals("Ann Lee", social.facebookFullName());
        assertEquals("tok1", social.facebookAccessToken());
        assertTrue(social.facebookIsSessionValid());
    }
    
    @Test
    public void logoutWithAndWithoutSession() throws Exception
    {
        // Logging out with no session still reports the logout.
        social.facebookLogout();
        awaitEngine("HydraSocial.onFacebookDidLogout()");
        
        // A cancelled sign-in, then a retry that opens a new active session.
        social.facebookAuthorize();
        loginPermissions(null);
        // Spaces on both sides of each name are dropped.
        social.facebookAuthorize("public_profile , user_friends");
        assertEquals(Arrays.asList("public_profile", "user_friends"), loginPermissions("tok2"));
        assertTrue(social.facebookIsSessionValid());
        Session session = Session.getActiveSession();
        social.facebookLogout();
        // Logout closes the active session that the retry opened, and the engine has now seen two
        // logouts.
        assertTrue(session.isClosed());
        assertFalse(social.facebookIsSessionValid());
        assertEquals(2, engineLog().stream().filter(l -> l.equals("HydraSocial.onFacebookDidLogout()")).count());
    }
    
    private static WebView findWebView(View v)
    {
        // Depth-first search; the loop's type check makes a plain View end with no children
        // visited.
        if (v instanceof WebView)
            return (WebView)v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); ++i)
        {
            WebView found = findWebView(((ViewGroup)v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
    
    @Test
    public void postToFeedAndAppRequest()
    {
        social.facebookSendAppRequest("Join", "Play with me");
        // Without a session the app request shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        
        login();
        social.facebookPostToFeed("https://example.org/game", "https://example.org/p.png", "Hi %name%!", "%name% plays", "Fun", "[]");
        // The feed dialog is looked for only after the main looper has run.
        ShadowLooper.idleMainLooper();
        Dialog feed = ShadowDialog.getLatestDialog();
        WebView web = findWebView(feed.getWindow().getDecorView());
        Uri shown = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(shown.getPath().endsWith("/dialog/feed"));
        // %name% in the texts is replaced by the first name from the profile.
        assertEquals("Hi Ann!", shown.getQueryParameter("name"));
        assertEquals("Ann plays", shown.getQueryParameter("caption"));
        // Passing the dialog's success redirect to its WebViewClient completes the post, and the
        // engine gets the post id.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?post_id=555_77");
        awaitEngine("HydraSocial.onFacebookPostComplete(555_77)");
        
        social.facebookSendAppRequest("Join", "Play with me");
        ShadowLooper.idleMainLooper();
        WebView request = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shadowOf(request).getLastLoadedUrl().contains("/dialog/apprequests"));
    }
    
    /** The local server's request with this method and a path ending in path. */
    private Uri requested(String method, String path)
    {
        // Splitting on a space or ? leaves the path in element 1, which is matched by suffix; the
        // returned Uri holds the path and the query.
        for (String request : requests)
            if (request.startsWith(method + " ") && request.split("[ ?]")[1].endsWith(path))
                return Uri.parse(request.substring(method.length() + 1));
        throw new AssertionError(method + " " + path + " never came, only " + requests);
    }
    
    @Test
    public void friendIdsAndGraphRequests()
    {
        login();
        friends = "[{\"uid\":11},{\"uid\":22},{\"uid\":33}]";
        // Friend uids are joined with commas after the user's uid, 555.
        social.facebookRequestFriendIds();
        awaitEngine("HydraSocial.onFacebookFriendsReadyToSync(555, 11,22,33)");
        friends = "[]";
        social.facebookRequestFriendIds();
        // An empty list gives an empty field after the comma.
        awaitEngine("HydraSocial.onFacebookFriendsReadyToSync(555, )");
        // A reply that can't be read has no graph object
        friends = "}";
        ShadowLog.clear();
        // An unreadable reply is only logged under the HydraGame tag; the engine is never told.
        social.facebookRequestFriendIds();
        awaitLog("HydraGame", "friendIdRequest response:");
        assertFalse(engineLog().stream().anyMatch(l -> l.startsWith("HydraSocial.onFacebookFriendsReadyToSync")));
        
        requests.clear();
        // The URL's path and query are kept: GET /me/friends with fields and limit.
        social.facebookGraphRequest("https://graph.facebook.com/me/friends?fields=id&limit=5", "GET");
        social.facebookGraphRequest("https://graph.facebook.com/9001/scores?score=1500", "POST");
        // Posting an achievement becomes a POST to /me/achievements with the URL as its
        // achievement parameter.
        social.facebookPostAchievement("https://example.org/ach/1");
        // A string that is not a URL makes no request, so exactly three arrive.
        social.facebookGraphRequest("not a url", "GET");
        long end = System.currentTimeMillis() + 5000;
        while (requests.size() < 3 && System.currentTimeMillis() < end)
            sleep(10);
        // The extra 200 ms lets a late fourth request show up before counting.
        sleep(200);
        assertEquals(3, requests.size());
        Uri friendsRequest = requested("GET", "/me/friends");
        assertEquals("id", friendsRequest.getQueryParameter("fields"));
        assertEquals("5", friendsRequest.getQueryParameter("limit"));
        // The POST keeps its parameters in the query string.
        assertEquals("1500", requested("POST", "/9001/scores").getQueryParameter("score"));
        assertEquals("https://example.org/ach/1", requested("POST", "/me/achievements").getQueryParameter("achievement"));
    }
}
