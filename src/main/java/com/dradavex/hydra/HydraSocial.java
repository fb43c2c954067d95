/*
 * Connects the Facebook Android SDK to native code: methods called by the game open sessions, show
 * web dialogs and send Graph requests, and the native on* methods carry the results back. The
 * constructor stores itself in a static field that getInstance returns, and setActivity has to run
 * before any method that uses mActivity. Session state changes go to SessionStatusCallback. Once a
 * session is open, it fetches the current user, caches the id and names in fields, and then
 * reports the token. Dialogs and requests are started on the activity's UI thread, while
 * queueEvent hands work to the GL surface's thread.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HydraSocial {

	/**
	 * Holds the most recently constructed object; getInstance returns it, and it is null until a
	 * constructor has run.
	 */
	private static HydraSocial mSocial;
	
	protected final HydraSocialConfig mConfig;
	protected final Context mContext;
	protected final GLSurfaceView mSurface;
	protected final String APP_TAG;
	
	protected SharedPreferences mPrefs;
	protected Session.StatusCallback statusCallback;
	
	
	protected Activity mActivity;
	
	protected String mFbAppId;
	protected Session mSession;
	
	/**
	 * Filled by the me request after a session opens and empty until then; facebookPostToFeed
	 * substitutes mFirstName for %name%, and facebookRequestFriendIds reports mUid.
	 */
	protected String mUid = "";
	protected String mFirstName = "";
	protected String mFullName = "";
	
	private static HydraSocial instance = null;

	/**
	 * Declared native, so their bodies live in native code; the on* methods are called from this
	 * class to report Facebook results to that layer.
	 */
	public native void init();
	public native void kill();
	
	//Facebook callbacks
	public native void onFacebookReadyToAuth(String uid, String token, String fbAppId);
	public native void onFacebookDidLogin(String fbToken);
	public native void onFacebookDidNotLogin();
	public native void onFacebookDidLogout();
	public native void onFacebookError(String errorMsg);
	public native void onFacebookFriendsReadyToSync(String uid, String friendsIds);
	public native void onFacebookPostComplete(String url);
	


	/**
	 * Takes context, surface and log tag from the config. The surface may be null, and then
	 * queueEvent drops work. Preferences and the one shared status callback are created here, so
	 * every session opened later reports to the same SessionStatusCallback.
	 */
	public HydraSocial(HydraSocialConfig config) {
		mConfig = config;
		
		mContext = config.context;
		mSurface = config.surface;
		APP_TAG = config.APP_TAG;
		
		mSocial = this;
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		statusCallback = new SessionStatusCallback();

	}
	
       
	public static HydraSocial getInstance() {
		return mSocial;
	}  
	
    /**
     * Reads the SDK's static active session, which is the same object as mSession only after
     * acquireSession has run.
     */
    public Session getFacebookSession() {
        return Session.getActiveSession();
    }

	
	public void setActivity(Activity a) {
		mActivity = a;
	}
	
	/**
	 * Keeps the id in mFbAppId and also sets it globally on the SDK's Settings.
	 */
	public void facebookInitWithAppID(String appId) {
		
	    mFbAppId = appId;
	    Settings.setApplicationId(appId);
  	
	}

	/**
	 * Runs r on the GL thread through the surface; without a surface the runnable is logged and
	 * dropped, never run.
	 */
	public void queueEvent(Runnable r) {
		if (mSurface != null) {
			mSurface.queueEvent(r);
		}
		else {
			Log.w(APP_TAG, "HydraSocial:No surface set, Runnable will be dropped");
		}
	}


	/**
	 * Requires setActivity to have been called, since both branches use mActivity. A session that
	 * is neither opened nor closed is opened for read with no explicit permissions. Any other
	 * state goes through openActiveSession with the login UI allowed, and the session it opens
	 * becomes mSession.
	 */
	public void facebookAuthorize() {

    	// Makes mSession non-null and the SDK's active session before its state is read below.
    	acquireSession();
    	
	   	// start Facebook Sign-In flow
	   	if (!mSession.getState().isOpened() && !mSession.isClosed() ) {
	   		// A fresh session, neither opened nor closed, is opened in place so statusCallback
	   		// receives the outcome.
	   		mSession.openForRead(new Session.OpenRequest(mActivity)
	   			.setCallback(statusCallback));
	   	} else {
	   		mSession = Session.openActiveSession(mActivity, true, statusCallback);
	   	}
		Log.d(APP_TAG, "facebookAuthorize()");

	}
	
	
	/**
	 * Takes a comma-separated list with whitespace trimmed, e.g. "email, user_friends" becomes
	 * ["email", "user_friends"]. An empty string gives one empty permission. Both branches ask for
	 * these permissions; a session that openActiveSession opens becomes mSession.
	 */
	public void facebookAuthorize(String permissions) {
		// Leaves mSession non-null and active, so the state checks below cannot hit null.
		acquireSession();
		
		//Split comma delimited list
		String[] permArray = permissions.split(",");
		for(int x = 0; x < permArray.length; x++)
		{
			permArray[x] = permArray[x].trim();
		}

		
		List<String> permList = Arrays.asList(permArray);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);	
		
		// start Facebook Login
		if (!mSession.isOpened() && !mSession.isClosed()) {
			Log.d(APP_TAG, "attempting to open session");
			Session.OpenRequest op = new Session.OpenRequest(mActivity);	
			op.setPermissions(permList);
			op.setCallback(statusCallback);
			// A FacebookException here leaves the session unopened and reports onFacebookDidNotLogin.
			try { 
				mSession.openForRead(op);	
			}
			catch (FacebookException  e) {
				Log.d(APP_TAG, "Did not log in to Facebook. Publish permissions are not allowed to be specified at first login.\nEx:" + e.toString());
				onFacebookDidNotLogin();
			}
		
			
		} else {
			Log.d(APP_TAG, "opening valid session");
			// An opened or closed session is replaced by a new active session that requests
			// permList and may show the login UI.
			mSession = Session.openActiveSession(mActivity, true, permList, statusCallback);
		}

		Log.d(APP_TAG, "facebookAuthorize(permissions)");
	}
	
	/**
	 * Reuses the SDK's active session, or creates one bound to mContext, and makes it active
	 * either way. This way the static lookups used by the dialogs, the Graph requests and
	 * authorizeCallback all see mSession.
	 */
	private void acquireSession() {
		Log.d(APP_TAG, "acquireSession");
		
        mSession = Session.getActiveSession();
        if (mSession == null) {
        	mSession = new Session(mContext);
        }
        
        Session.setActiveSession(mSession);		
		
	}
	
	/**
	 * Receives every state change of sessions opened with statusCallback. An open session starts
	 * an async me request, CLOSED_LOGIN_FAILED reports onFacebookDidNotLogin, and every other
	 * state is only logged.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d(APP_TAG, "Session status changed: " + state);
			
			// Check to see if the session is open.
			if ( session.isOpened()  ) {

				// Fetch the user, then pass token and app id to the native layer
				final String accessToken = session.getAccessToken();
				// Token and app id are captured in final locals so the async callback reports this
				// session's values.
				final String appId = session.getApplicationId();

				Request.executeMeRequestAsync(session,new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// With a null user no callback is made, so native code hears nothing about
						// this login.
						if (user != null) {
							// Store the user details
							mUid = user.getId();
							mFirstName = user.getFirstName();
							mFullName = user.getName();
							// The user fields are set before either callback, so native code can
							// read facebookUid and the names from inside them.
							onFacebookReadyToAuth(mUid, accessToken, appId);
							onFacebookDidLogin(accessToken);
						}
					}
				});

			}
			else if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED))
				onFacebookDidNotLogin();
		}
		
	}
	
    /**
     * Closes mSession if one exists and reports onFacebookDidLogout whether or not there was a
     * session.
     */
    public void facebookLogout() {
		Log.d(APP_TAG, "facebookLogout");
		if (mSession != null)
			mSession.close();
	
		onFacebookDidLogout();

    }

    /**
     * With no active session nothing is shown or reported. The dialog is built and shown on the UI
     * thread, and its outcome is only logged.
     */
    public void facebookSendAppRequest(String title,String message) {   
    	            
            final Bundle params = new Bundle();           
            params.putString("title", title);
            params.putString("message", message);

            Session session = Session.getActiveSession();
            if (session != null) {
            	mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        
                        WebDialog requestDialog = (
                                new WebDialog.Builder(mActivity, Session.getActiveSession(),
                                    "apprequests", params))
                                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                                        @Override
                                        public void onComplete(Bundle values,
                                            FacebookException error) {
                                        	 Log.d(APP_TAG, "Facebook apprequests dialog completed.");
                                        }
                                    })
                                    .build();
                            requestDialog.show();
                    }
                });
            }
	   
	}
    
    
    /**
     * Each %name% in name, caption and description becomes the cached first name; with mFirstName
     * "F", "%name% won" becomes "F won", and before login it becomes "won" with a leading space.
     */
    public void facebookPostToFeed(String link, String pictureURL, String name, String caption, String description, String actionsJson) {

    	
    	String newName;
    	String newCaption;
    	String newDescription;
    	
        if (name.indexOf("%name%") != -1)
            newName = name.replace("%name%", mFirstName);
        else
            newName = name;
        
        if (caption.indexOf("%name%") != -1)
            newCaption = caption.replace("%name%", mFirstName);
        else
            newCaption = caption;
        
        if (description.indexOf("%name%") != -1)
            newDescription = description.replace("%name%", mFirstName);
        else
            newDescription = description;
    	
	    // Keys are the feed dialog's parameter names; actionsJson is passed through unchanged as a
	    // string.
	    final Bundle params = new Bundle();
	    
	    params.putString("link", link);
	    params.putString("picture", pictureURL);            
	    params.putString("name", newName);
	    params.putString("caption", newCaption);
	    params.putString("description", newDescription);
	    params.putString("actions", actionsJson);
	    
	    
	    mActivity.runOnUiThread(new Runnable() {
	        public void run() {
	            
	            WebDialog feedDialog = (
	                    new WebDialog.Builder(mActivity, Session.getActiveSession(),
	                        "feed", params))
	                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	        					@Override
	        					public void onComplete(Bundle b,
	        							FacebookException error) {
	        						// Only a dialog that ends without error and returns a post_id
	        						// reaches native code; errors and dismissals produce no
	        						// callback.
	        						if (error == null){
	            						String postId = b.getString("post_id");

	                                    Log.d(APP_TAG, "Facebook feed dialog completed");
	                                    if (postId != null) {
	                                	    onFacebookPostComplete(postId);
	                                	}
	        						}    
	        							
	        					}
	                            })
	                        .build();
	                feedDialog.show();
	        }
	    });             
    }
    


    
    /**
     * Runs an FQL query for friends of the current user who also use the app, joins their uids
     * with commas and passes them, with facebookUid, to native code.
     */
    public void facebookRequestFriendIds() {
        String fqlQuery = "select uid, is_app_user from user where uid in (select uid2 from friend where uid1=me()) and is_app_user=1";
        Bundle params = new Bundle();
        params.putString("q", fqlQuery);

        Session session = Session.getActiveSession();
        Request friendIdRequest = new Request(session,"/fql",params,HttpMethod.GET,new Request.Callback() { 
        	@Override                     
        	public void onCompleted(Response response) {
        		Log.d(APP_TAG, "friendIdRequest response:" + response);
        		
        		try {  
            		String friendIds = "";
                    
            		// A failed request has no graph object: its error is only logged
            		if (response.getGraphObject() == null) {
            			Log.w(APP_TAG, "Facebook Error: " + response.getError());
            			return;
            		}
            		JSONObject innerResponse = response.getGraphObject().getInnerJSONObject(); 
                    JSONArray ids = innerResponse.getJSONArray("data");
                    
                    // Commas go only between ids, so rows with uids 1, 2 and 3 give "1,2,3"; an
                    // empty data array gives "" and still reaches the sync callback.
                    for (int i=0,size = ids.length();i<size;i++) {
                        String id = ids.getJSONObject(i).getString("uid");
                        
                        if (i == (ids.length()-1))
                        	friendIds += id;
                        else 
                        	friendIds += id + ",";
                        
                    }
                    
                    Log.w(APP_TAG, "Friend Ids: "+friendIds);
                    
                    // Uses the cached mUid, which is empty if the me request has not completed
                    // yet.
                    onFacebookFriendsReadyToSync(facebookUid(),friendIds);
                   
        		} catch (JSONException  je) { 
        			Log.w(APP_TAG, "JSON Error in response: "+je.toString());
        		} catch (FacebookException  fe) { 
        			Log.w(APP_TAG, "Facebook Error: "+fe.getMessage());
        		}

        	}                 
        });
        
        // executeBatchAsync is started from the UI thread and returns at once; the callback above
        // handles the reply.
        mActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  Request.executeBatchAsync(friendIdRequest);
              }
        });
        
    }
    

    /**
     * The request path comes from the URL, the parameters from decodeURL of its query and the
     * method from graphMethod, an HttpMethod name ("GET", "POST", "DELETE"). The response is only
     * logged. A malformed URL is logged and nothing is sent.
     */
    public void facebookGraphRequest(String baseURL, String graphMethod) {
     
    	Log.d(APP_TAG, "graphRequest URL: " +baseURL);

    	try {
    		
    		URL url = new URL(baseURL); 
    		// For a URL whose path is /me/feed and whose query is message=hi%20there, the request
    		// goes to /me/feed with params {message: "hi there"}.
    		Bundle params = decodeURL(url.getQuery());

            Session session = Session.getActiveSession();
            
            Request graphRequest = new Request(session,url.getPath(),params,HttpMethod.valueOf(graphMethod),new Request.Callback() { 
	        	@Override                     
	        	public void onCompleted(Response response) {
	        		Log.d(APP_TAG, "graphRequest response:" + response);
	
	        	}                 
	        });
            
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request.executeBatchAsync(graphRequest);
                }
            });

    		
    	} 
		catch (MalformedURLException e) {
			Log.d(APP_TAG, "MalformedURLException: " + e.toString());
		    
        } 
  
    }

    

    /**
     * POSTs the achievement URL as the "achievement" parameter to me/achievements. The response is
     * only logged.
     */
    public void facebookPostAchievement(String baseURL) {
     
    	Log.d(APP_TAG, "Post Achievement: " +baseURL);

    	
    	Bundle params = new Bundle();       
    	params.putString("achievement", baseURL);
    		
        Session session = Session.getActiveSession();
        
        // The request targets the current user's achievements on the active session, which may be
        // null if none was set.
        Request graphRequest = new Request(session,"me/achievements",params,HttpMethod.POST,new Request.Callback() { 
        	@Override                     
        	public void onCompleted(Response response) {
        		Log.d(APP_TAG, "achievementRequest response:" + response);
        	}                 
        });
        
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Request.executeBatchAsync(graphRequest);
            }

        });
  
    }
    
    
    
    /**
     * The session finishes an open that showed the login UI from the activity result, so results
     * of that login must be passed here. An active session must exist, because it is dereferenced
     * directly.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent intent) {
		Log.d(APP_TAG, "HydraSocial::authorizeCallback");

	
   		Session.getActiveSession().onActivityResult(mActivity, requestCode,  
				resultCode, intent);
		            
    }
    
    
    /**
     * Splits on '&' and then '=', decoding both parts as UTF-8. For example, "a=1&b" gives {a:
     * "1", b: ""}. A piece like "a=1=2" splits into three parts and adds nothing, and a null query
     * gives an empty Bundle.
     */
    private static Bundle decodeURL(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            String array[] = s.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                try {
                    if (v.length == 2) { 
                        params.putString(URLDecoder.decode(v[0], "UTF-8"), URLDecoder.decode(v[1], "UTF-8"));
                    } 
                    else if (v.length == 1) { 
                        params.putString(URLDecoder.decode(v[0], "UTF-8"), "");
                    }
                } catch (UnsupportedEncodingException e) {         	
                }
            }
        }
        return params;
    }  
    
	/**
	 * Trims each comma-separated name. Publish permissions are requested only when the active
	 * session lacks at least one of them, and one missing name causes the whole list to be
	 * requested.
	 */
	private void assignPublishPermissions(String permissions) {
		Session.getActiveSession().getPermissions();
		
		String[] publish_permission = permissions.split(",");
		for(int x = 0; x < publish_permission.length; x++)
		{
			publish_permission[x] = publish_permission[x].trim();
			Log.d(APP_TAG, "publish permission to add: " + publish_permission[x]);
		}
		
		if(!Session.getActiveSession().getPermissions().containsAll(Arrays.asList(publish_permission)))
		{
			Log.d(APP_TAG, "permissions did not exist, adding them");
			Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(mActivity, Arrays.asList(publish_permission));
			Session.getActiveSession().requestNewPublishPermissions(reauthRequest);
		}
		else
		{
			Log.d(APP_TAG, "permissions already granted");
		}
	}
    
     
	/**
	 * False until acquireSession has set mSession; after that, it reflects whether the SDK's
	 * active session is open.
	 */
	public boolean facebookIsSessionValid() {
		Log.d(APP_TAG, "isFacebookSessionValid() called. ");
		
		if (mSession == null)
			return false;
		else
			return Session.getActiveSession().isOpened();
	}

	/**
	 * These accessors return values cached by the me request, each empty until that request
	 * succeeds.
	 */
	public String facebookUid() {
		return mUid;
	}
	
	
	public String facebookFirstName() {
		return mFirstName;
	}

	
	public String facebookFullName() {
		return mFullName;
	}


	/**
	 * Reads the token directly from the active session, so one must exist.
	 */
	public String facebookAccessToken() {
		return Session.getActiveSession().getAccessToken();
	}


}
