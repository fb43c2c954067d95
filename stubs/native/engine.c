/*
 * Stand-in for the game's native (C++) engine, which is not part of this project. It holds one JNI
 * function for every native method of HydraGame, HydraSocial and ClientServices; each one only logs
 * its method name and arguments through android.util.Log under the tag "Engine", so a run shows
 * what the engine received. It computes nothing else.
 */
#include <jni.h>
#include <stdio.h>

#define TAG "Engine"

/* Logs "msg" through android.util.Log.d(TAG, msg). */
static void engine_log(JNIEnv *env, const char *msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return;
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string (or "null") into buf; with toString set, any object's toString(). */
static const char *engine_str(JNIEnv *env, jobject obj, int toString, char *buf, size_t size)
{
    if (obj == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    jstring s = obj;
    if (toString) {
        jclass cls = (*env)->GetObjectClass(env, obj);
        jmethodID m = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
        s = (jstring)(*env)->CallObjectMethod(env, obj, m);
        (*env)->DeleteLocalRef(env, cls);
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    if (toString)
        (*env)->DeleteLocalRef(env, s);
    return buf;
}

#define B(b) ((b) ? "true" : "false")

/* HydraGame */

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_init(JNIEnv *env, jobject self)
{
    engine_log(env, "HydraGame.init()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgPopupTextResult(JNIEnv *env, jobject self, jboolean b)
{
    char msg[64];
    snprintf(msg, sizeof msg, "HydraGame.sendMsgPopupTextResult(%s)", B(b));
    engine_log(env, msg);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgKeyboardEntryResult(JNIEnv *env, jobject self, jstring s, jboolean b)
{
    char text[1024], msg[1200];
    snprintf(msg, sizeof msg, "HydraGame.sendMsgKeyboardEntryResult(%s, %s)", engine_str(env, s, 0, text, sizeof text), B(b));
    engine_log(env, msg);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgMusicFinished(JNIEnv *env, jobject self)
{
    engine_log(env, "HydraGame.sendMsgMusicFinished()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgSoundFinished(JNIEnv *env, jobject self, jint streamID)
{
    char msg[64];
    snprintf(msg, sizeof msg, "HydraGame.sendMsgSoundFinished(%d)", (int)streamID);
    engine_log(env, msg);
}

/* HydraSocial */

#define SOCIAL0(name) \
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_##name(JNIEnv *env, jobject self) \
{ \
    engine_log(env, "HydraSocial." #name "()"); \
}

#define SOCIAL1(name) \
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_##name(JNIEnv *env, jobject self, jstring a) \
{ \
    char s1[1024], msg[1200]; \
    snprintf(msg, sizeof msg, "HydraSocial." #name "(%s)", engine_str(env, a, 0, s1, sizeof s1)); \
    engine_log(env, msg); \
}

SOCIAL0(init)
SOCIAL0(kill)
SOCIAL0(onFacebookDidNotLogin)
SOCIAL0(onFacebookDidLogout)
SOCIAL1(onFacebookDidLogin)
SOCIAL1(onFacebookError)
SOCIAL1(onFacebookPostComplete)

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookReadyToAuth(JNIEnv *env, jobject self, jstring uid, jstring token, jstring appId)
{
    char s1[256], s2[1024], s3[256], msg[1700];
    snprintf(msg, sizeof msg, "HydraSocial.onFacebookReadyToAuth(%s, %s, %s)", engine_str(env, uid, 0, s1, sizeof s1),
             engine_str(env, token, 0, s2, sizeof s2), engine_str(env, appId, 0, s3, sizeof s3));
    engine_log(env, msg);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookFriendsReadyToSync(JNIEnv *env, jobject self, jstring uid, jstring ids)
{
    char s1[256], s2[4096], msg[4500];
    snprintf(msg, sizeof msg, "HydraSocial.onFacebookFriendsReadyToSync(%s, %s)", engine_str(env, uid, 0, s1, sizeof s1),
             engine_str(env, ids, 0, s2, sizeof s2));
    engine_log(env, msg);
}

/* ClientServices: each event is logged through its toString(). */

#define EVENT(name) \
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_##name(JNIEnv *env, jobject self, jobject evt) \
{ \
    char s1[4096], msg[4200]; \
    snprintf(msg, sizeof msg, "ClientServices." #name "(%s)", engine_str(env, evt, 1, s1, sizeof s1)); \
    engine_log(env, msg); \
}

EVENT(OnConnection)
EVENT(OnConnectionLost)
EVENT(OnConnectionRetry)
EVENT(OnConnectionResume)
EVENT(OnLogin)
EVENT(OnLoginError)
EVENT(OnLogout)
EVENT(OnRoomAdd)
EVENT(OnRoomRemove)
EVENT(OnRoomJoin)
EVENT(OnRoomJoinError)
EVENT(OnRoomCreationError)
EVENT(OnUserEnterRoom)
EVENT(OnUserExitRoom)
EVENT(OnUserCountChange)
EVENT(OnConfigLoadFailure)
EVENT(OnConfigLoadSuccess)
EVENT(OnExtensionResponse)
EVENT(OnPrivateMessage)
EVENT(OnPublicMessage)
EVENT(OnObjectMessage)
EVENT(OnSocketError)
EVENT(OnRoomVariablesUpdate)
EVENT(OnUserVariablesUpdate)
EVENT(OnSubscribeRoomGroup)
EVENT(OnSubscribeRoomGroupError)
EVENT(OnUnsubscribeRoomGroup)
EVENT(OnUnsubscribeRoomGroupError)
EVENT(OnSpectatorToPlayer)
EVENT(OnSpectatorToPlayerError)
EVENT(OnPlayerToSpectator)
EVENT(OnPlayerToSpectatorError)
EVENT(OnRoomNameChange)
EVENT(OnRoomNameChangeError)
EVENT(OnRoomPasswordStateChange)
EVENT(OnRoomPasswordStateChangeError)
EVENT(OnRoomCapacityChange)
EVENT(OnRoomCapacityChangeError)
EVENT(OnRoomFindResult)
EVENT(OnUserFindResult)
EVENT(OnModeratorMessage)
EVENT(OnAdminMessage)
EVENT(OnInvitation)
EVENT(OnInvitationReply)
EVENT(OnInvitationReplyError)
EVENT(OnUdpInit)
EVENT(OnPingPong)
EVENT(OnBuddyMessage)
EVENT(OnBuddyListInit)
EVENT(OnBuddyAdd)
EVENT(OnBuddyRemove)
EVENT(OnBuddyBlock)
EVENT(OnBuddyOnlineStateUpdate)
EVENT(OnBuddyVariablesUpdate)
EVENT(OnBuddyError)
EVENT(OnDebugMessage)
