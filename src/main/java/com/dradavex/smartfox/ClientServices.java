/*
 * Wraps one SmartFox client behind a lazily created singleton. Every client event goes to a
 * matching native method, and a small call-in API lets the native side connect, log in, send
 * extension requests and keep-alives. The native side gets the instance, then calls Connect, which
 * disconnects and rebuilds the client through init; init registers one listener per event name.
 * Each listener wraps its native handler call in a Runnable handed to MyLib's queueEvent, and
 * requests report their results only through these events, since the API methods return nothing.
 * Authenticate is separate: an HTTP GET whose JSON reply fills isOK, bbbId and sessId, which
 * callers read afterwards.
 */
package com.dradavex.smartfox;

import com.sixwaves.raftpirates.MyLib;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;

public class ClientServices {
	
	//
	// Instance
	//
	
	private static ClientServices instance = null;
	/**
	 * The current client, replaced on every init call and assigned nowhere else, so code must read
	 * it through this field each time rather than keep an older reference, which would point at a
	 * client whose listeners have been removed.
	 */
	private SmartFox sfs = null;
	/**
	 * Set only by Authenticate when the reply has an "ok" entry and never reset, so a true from an
	 * earlier call survives a later reply that lacks the key.
	 */
	boolean isOK = false;
	/**
	 * Filled from the "bbbId" entry of the auth reply; stays 0 until a reply supplies it and keeps
	 * its previous value when a later reply omits it.
	 */
	public int bbbId = 0;
	/**
	 * Filled from the "sessId" entry of the auth reply with the same keep-old-value rule as bbbId;
	 * empty until then.
	 */
	public String sessId = "";
	
	//
	// Utils
	//
	
	public static boolean isObjectArray(ISFSArray array) {
        // Looks at the first element only and treats an empty array as an object array. For
        // example, [SFSObject, int] gives true, [int, SFSObject] gives false, and [] gives true,
        // so a caller that needs every element to be an object must check the rest itself.
        Iterator<SFSDataWrapper> it = array.iterator();
        return it.hasNext() ? it.next().getTypeId() == SFSDataType.SFS_OBJECT : true;
	}
	
	//
	// Init
	//

	private ClientServices() {
		// Running init here means the instance already has a client with all listeners before
		// getInstance returns, which Connect relies on when it calls disconnect on sfs before
		// rebuilding it.
		init();
	}
	
	/**
	 * The first call creates the instance, and with it the client and its listeners; later calls
	 * return that same object, so all callers share one client and one set of auth fields.
	 */
	public static ClientServices getInstance() {
		if (instance == null) {
			instance = new ClientServices();
		}
		return instance;
	}

	private void init() {
		// On the constructor's run sfs is still null; on runs from Connect the old client's
		// listeners are removed first, so events that client still raises never reach the native
		// handlers next to those of the new client.
		if (sfs != null) {
			sfs.removeAllEventListeners();
		}
		
		// Each init builds a fresh client, and the version printed next is read from this new
		// object.
		sfs = new SmartFox(false);

    	System.out.println("[SMARTFOX] Initializing... Version: " + sfs.getVersion());
		
		// This socketError listener only logs inside dispatch; the same event name is registered
		// again near the end of init, where a second listener forwards it to OnSocketError, and
		// both stay attached.
		sfs.addEventListener("socketError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				System.out.println("[SMARTFOX] SOCKET_ERROR"); 
			}
		});

		// Every listener below follows this shape: dispatch does not call the native handler
		// itself but wraps the call in a Runnable given to MyLib's queueEvent, with evt declared
		// final so the Runnable can capture it. A new event needs the same wrapper plus a matching
		// native declaration.
		sfs.addEventListener("connection", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnConnection(evt);
					}
				});
			}
		});
		
		// Retry, resume and lost print their log line inside dispatch, before the handler is
		// queued, so the line appears even when the native handler has not run yet.
		sfs.addEventListener("connectionRetry", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				System.out.println("[SMARTFOX] CONNECTION_RETRY");
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnConnectionRetry(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("connectionResume", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				System.out.println("[SMARTFOX] CONNECTION_RESUME");
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnConnectionResume(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("connectionLost", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				System.out.println("[SMARTFOX] CONNECTION_LOST");
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnConnectionLost(evt);
					}
				});
			}
		});

		// Config loading has separate success and failure handlers; each one sees only its own
		// event.
		sfs.addEventListener("configLoadSuccess", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnConfigLoadSuccess(evt);
					}
				});
			}
		});

		sfs.addEventListener("configLoadFailure", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnConfigLoadFailure(evt);
					}
				});
			}
		});

		// The reply to the LoginRequest sent by Login arrives either here or at the loginError
		// listener below, never as a return value.
		sfs.addEventListener("login", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnLogin(evt);
					}
				});
			}
		});
		
		// Like the connection-state events, a login failure is logged inside dispatch before the
		// native OnLoginError is queued.
		sfs.addEventListener("loginError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				System.out.println("[SMARTFOX] LOGIN_ERROR");
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnLoginError(evt);
					}
				});
			}
		});

		// Receives the outcome of the LogoutRequest sent by Logout.
		sfs.addEventListener("logout", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnLogout(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("roomAdd", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomAdd(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomRemove", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomRemove(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("roomCreationError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomCreationError(evt);
					}
				});
			}
		});

		// Room joins are reported here; SendRequest later decides where to send by reading the
		// client's last joined room.
		sfs.addEventListener("roomJoin", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomJoin(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomJoinError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomJoinError(evt);
					}
				});
			}
		});

		sfs.addEventListener("userEnterRoom", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnUserEnterRoom(evt);
					}
				});
			}
		});

		sfs.addEventListener("userExitRoom", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnUserExitRoom(evt);
					}
				});
			}
		});

		sfs.addEventListener("userCountChange", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnUserCountChange(evt);
					}
				});
			}
		});

		sfs.addEventListener("publicMessage", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnPublicMessage(evt);
					}
				});
			}
		});

		sfs.addEventListener("privateMessage", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnPrivateMessage(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("moderatorMessage", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnModeratorMessage(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("adminMessage", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnAdminMessage(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("objectMessage", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnObjectMessage(evt);
					}
				});
			}
		});

		// Server replies to the requests sent by SendRequest and KeepAlive come back through this
		// event, forwarded to OnExtensionResponse.
		sfs.addEventListener("extensionResponse", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnExtensionResponse(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("roomVariablesUpdate", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomVariablesUpdate(evt);
					}
				});
			}
		});

		sfs.addEventListener("userVariablesUpdate", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnUserVariablesUpdate(evt);
					}
				});
			}
		});

		// The event name and the handler name use a different word order here and in the next
		// three listeners (roomGroupSubscribe calls OnSubscribeRoomGroup), so search by handler
		// name when tracing one of them.
		sfs.addEventListener("roomGroupSubscribe", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnSubscribeRoomGroup(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomGroupSubscribeError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnSubscribeRoomGroupError(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomGroupUnsubscribe", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnUnsubscribeRoomGroup(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomGroupUnsubscribeError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnUnsubscribeRoomGroupError(evt);
					}
				});
			}
		});

		sfs.addEventListener("spectatorToPlayer", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnSpectatorToPlayer(evt);
					}
				});
			}
		});

		sfs.addEventListener("spectatorToPlayerError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnSpectatorToPlayerError(evt);
					}
				});
			}
		});

		sfs.addEventListener("playerToSpectator", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnPlayerToSpectator(evt);
					}
				});
			}
		});

		sfs.addEventListener("playerToSpectatorError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnPlayerToSpectatorError(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomNameChange", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomNameChange(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomNameChangeError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomNameChangeError(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomPasswordStateChange", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomPasswordStateChange(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomPasswordStateChangeError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomPasswordStateChangeError(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomCapacityChange", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomCapacityChange(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomCapacityChangeError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomCapacityChangeError(evt);
					}
				});
			}
		});

		sfs.addEventListener("roomFindResult", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnRoomFindResult(evt);
					}
				});
			}
		});

		sfs.addEventListener("userFindResult", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnUserFindResult(evt);
					}
				});
			}
		});

		sfs.addEventListener("invitation", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnInvitation(evt);
					}
				});
			}
		});

		sfs.addEventListener("invitationReply", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnInvitationReply(evt);
					}
				});
			}
		});

		sfs.addEventListener("invitationReplyError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnInvitationReplyError(evt);
					}
				});
			}
		});

		sfs.addEventListener("udpInit", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnUdpInit(evt);
					}
				});
			}
		});

		sfs.addEventListener("pingPong", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnPingPong(evt);
					}
				});
			}
		});
		
		// The second socketError listener; unlike the logging one near the top of init, it
		// forwards the event to the native OnSocketError.
		sfs.addEventListener("socketError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnSocketError(evt);
					}
				});
			}
		});

		//
		// Buddy system
		//
		
		sfs.addEventListener("buddyMessage", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnBuddyMessage(evt);
					}
				});
			}
		});
		
		// Buddy events pass through the same queueEvent wrapper as the rest.
		sfs.addEventListener("buddyListInit", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnBuddyListInit(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("buddyAdd", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnBuddyAdd(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("buddyRemove", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnBuddyRemove(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("buddyBlock", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnBuddyBlock(evt);
					}
				});
			}
		});
		
		// The event is named buddyOnlineStateChange but calls OnBuddyOnlineStateUpdate.
		sfs.addEventListener("buddyOnlineStateChange", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnBuddyOnlineStateUpdate(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("buddyVariablesUpdate", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnBuddyVariablesUpdate(evt);
					}
				});
			}
		});
		
		sfs.addEventListener("buddyError", new IEventListener() {
			public void dispatch(final BaseEvent evt) throws SFSException {
				MyLib.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						OnBuddyError(evt);
					}
				});
			}
		});
	}

	//
	// Events (implemented in native code)
	//
	
	public native void OnConnection(BaseEvent evt);
	/**
	 * Like OnConnection above, these methods have no Java body; if one is called before a native
	 * library that defines it has been loaded, Java throws UnsatisfiedLinkError, which here would
	 * surface inside the queued Runnable.
	 */
	public native void OnConnectionLost(BaseEvent evt);
	public native void OnConnectionRetry(BaseEvent evt);
	public native void OnConnectionResume(BaseEvent evt);
	public native void OnLogin(BaseEvent evt);
	public native void OnLoginError(BaseEvent evt);
	public native void OnLogout(BaseEvent evt);
	public native void OnRoomAdd(BaseEvent evt);
	public native void OnRoomRemove(BaseEvent evt);
	public native void OnRoomJoin(BaseEvent evt);
	public native void OnRoomJoinError(BaseEvent evt);
	public native void OnRoomCreationError(BaseEvent evt);
	public native void OnUserEnterRoom(BaseEvent evt);
	public native void OnUserExitRoom(BaseEvent evt);
	public native void OnUserCountChange(BaseEvent evt);
	public native void OnConfigLoadFailure(BaseEvent evt);
	public native void OnConfigLoadSuccess(BaseEvent evt);
	public native void OnExtensionResponse(BaseEvent evt);
	public native void OnPrivateMessage(BaseEvent evt);
	public native void OnPublicMessage(BaseEvent evt);
	public native void OnObjectMessage(BaseEvent evt);
	public native void OnSocketError(BaseEvent evt);
	public native void OnRoomVariablesUpdate(BaseEvent evt);
	public native void OnUserVariablesUpdate(BaseEvent evt);
	public native void OnSubscribeRoomGroup(BaseEvent evt);
	public native void OnSubscribeRoomGroupError(BaseEvent evt);
	public native void OnUnsubscribeRoomGroup(BaseEvent evt);
	public native void OnUnsubscribeRoomGroupError(BaseEvent evt);
	public native void OnSpectatorToPlayer(BaseEvent evt) ;
	public native void OnSpectatorToPlayerError(BaseEvent evt);
	public native void OnPlayerToSpectator(BaseEvent evt);
	public native void OnPlayerToSpectatorError(BaseEvent evt);
	public native void OnRoomNameChange(BaseEvent evt);
	public native void OnRoomNameChangeError(BaseEvent evt);
	public native void OnRoomPasswordStateChange(BaseEvent evt);
	public native void OnRoomPasswordStateChangeError(BaseEvent evt);
	public native void OnRoomCapacityChange(BaseEvent evt);
	public native void OnRoomCapacityChangeError(BaseEvent evt);
	public native void OnRoomFindResult(BaseEvent evt);
	public native void OnUserFindResult(BaseEvent evt);
	public native void OnModeratorMessage(BaseEvent evt);
	public native void OnAdminMessage(BaseEvent evt);
	public native void OnInvitation(BaseEvent evt);
	public native void OnInvitationReply(BaseEvent evt);
	public native void OnInvitationReplyError(BaseEvent evt);
	public native void OnUdpInit(BaseEvent evt);
	public native void OnPingPong(BaseEvent evt);
	
	/**
	 * Buddy handlers, bound to the listeners registered under the buddy section of init.
	 */
	public native void OnBuddyMessage(BaseEvent evt);
	public native void OnBuddyListInit(BaseEvent evt);
	public native void OnBuddyAdd(BaseEvent evt);
	public native void OnBuddyRemove(BaseEvent evt);
	public native void OnBuddyBlock(BaseEvent evt);
	public native void OnBuddyOnlineStateUpdate(BaseEvent evt);
	public native void OnBuddyVariablesUpdate(BaseEvent evt);
	public native void OnBuddyError(BaseEvent evt);
	
	/* Not bound to any event */
	public native void OnDebugMessage(BaseEvent evt);

	
	//
	// Client Api
	//

	public void Connect(String serverName, int serverPort) {
		// The order matters: disconnect runs on the old client, then init swaps in a new one with
		// fresh listeners. Reversing the two lines would disconnect the new client and leave the
		// old one connected.
		sfs.disconnect();		
		init();
		
    	System.out.println("[SMARTFOX] Connect serverName=" + serverName + " serverPort=" + serverPort);
    	
		// connect returns nothing, so the outcome is reported only through the connection or
		// socketError listeners that init registered.
		sfs.connect(serverName, serverPort);
	}
	
	public void Disconnect() {
		System.out.println("[SMARTFOX] Disconnect"); 
		// Unlike Connect, this keeps the current client and its listeners; the next Connect
		// rebuilds them anyway.
		sfs.disconnect();
	}
	
	public void Login(String userName, String userPassword, String zone, SFSObject additionalParams)
	{
    	System.out.println("[SMARTFOX] Attempting to log in as: " + userName);
    	
	    // The outcome arrives through the login or loginError listener, forwarded to OnLogin or
	    // OnLoginError.
	    sfs.send(new LoginRequest(userName, userPassword, zone, additionalParams));
	}
	
	public void Logout() {
    	System.out.println("[SMARTFOX] Attempting to Log out");
    	
		// Completion is reported through the logout listener and OnLogout.
		sfs.send(new LogoutRequest());
	}
	
	public void LeaveRoom() {
    	System.out.println("[SMARTFOX] Attempting to Leave room");
    	
		sfs.send(new LeaveRoomRequest());
	}
	
	public void SendRequest(String request, SFSObject obj) {
		// The room is read once for the null and name checks; the else branch reads it again from
		// the client when building the request.
		Room room = sfs.getLastJoinedRoom();
		
    	System.out.println("[SMARTFOX] Sending Extension Request: " + request);
		
		// With no joined room, or one named Limbo in any letter case, the request goes without a
		// room and is zone-level. For example, a last room named "limbo" gives
		// ExtensionRequest(request, obj), while a room named "Arena" gives the three-argument form
		// aimed at that room.
		if (room == null || room.getName().equalsIgnoreCase("Limbo")) {
			sfs.send(new ExtensionRequest(request, obj));
		}
		else {
	    	System.out.println("[SMARTFOX] To Room: " + room.getName());
			sfs.send(new ExtensionRequest(request, obj, sfs.getLastJoinedRoom()));
		}
	}
	
	public int GetMyID() {
		// Has no null check, so it only gives a result once the client holds a current user for
		// this session.
		return sfs.getMySelf().getId();
	}
	
	public boolean IsConnected() {
		return sfs.isConnected();
	}
	
	public void KeepAlive() {
		// When not connected nothing is sent and nothing is logged, so calling this on a timer
		// while disconnected does nothing.
		if (sfs.isConnected()) {
	    	System.out.println("[SMARTFOX] Keep-Alive");
			SFSObject obj = new SFSObject();
			obj.putBool("keep_alive", true);
			// Always zone-level: unlike SendRequest, it never attaches the last joined room.
			sfs.send(new ExtensionRequest("keep_alive", obj));	
		}
	}
	
	public void Authenticate(String username, String password, String authURL) throws IOException, JSONException {
		// authURL must not already have a query string, because "?u=" is appended as is.
		// String.valueOf turns a null username or password into the text "null" before encoding.
		String bbbAuthURL = authURL;
		bbbAuthURL += "?u=" + URLEncoder.encode(String.valueOf(username), "UTF-8");
		// URLEncoder form-encodes each value, so username "a b" and password "x&y" yield
		// ?u=a+b&p=x%26y&t=bbb; without encoding, a "&" in the password would start a new
		// parameter.
		bbbAuthURL += "&p=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
		bbbAuthURL += "&t=bbb";
		
		// openStream performs the GET; if it throws IOException the try block is never entered,
		// and there is no stream to close.
		InputStream is = new URL(bbbAuthURL).openStream();

		try {
		  BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

		  StringBuilder sb = new StringBuilder();
		  int cp;
		  // Reads one char at a time until -1, so the whole body is kept, line breaks included,
		  // and then parsed in one go.
		  while ((cp = rd.read()) != -1) {
			  sb.append((char) cp);
		  }
		  // Throws JSONException when the body is not a single JSON object, and the auth fields
		  // are then left unchanged.
		  JSONObject json = new JSONObject(sb.toString());
		  
		  // The response carries the session id, so only the status is logged
		  System.out.println("[SMARTFOX] Authenticate ok=" + json.opt("ok"));
		  
		  // opt returns null for a missing key, so each field is updated only when its key is
		  // present; otherwise it keeps the value from before this call.
		  if (json.opt("ok") != null) {
			  // The value must be a JSON boolean; a string such as "true" is not a Boolean, and
			  // the cast throws ClassCastException, so bbbId and sessId are not updated.
			  isOK = (Boolean)json.get("ok");
		  }
		  
		  if (json.opt("bbbId") != null) {
			  // The value must parse as an Integer; a number with a fraction or outside int range
			  // parses to another Number type, and the cast throws, leaving sessId unset for this
			  // call.
			  bbbId = (Integer)json.get("bbbId");
		  }
		  
		  if (json.opt("sessId") != null) {
			  sessId = (String)json.get("sessId");
		  }
		}
		finally {
		  // Closing in finally releases the stream whether reading or parsing failed; the reader
		  // wrapping it is not closed separately.
		  is.close();
		}		
	}
}
