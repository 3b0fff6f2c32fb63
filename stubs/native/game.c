/*
 * Stand-in for the game engine's native side (the game's C++ library, not rebuilt here).
 * It implements only the natives of com.LorroVel.AppHelper that Java code calls; each writes one
 * line through android.util.Log (tag "engine") naming the call and its arguments.
 * nativeEventStart hands out new handles and nativeGetIncUserEventIndex counts up.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_LorroVel_AppHelper_##name

static jlong nextEventHandle = 1;
static jlong userEventIndex = 0;

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Writes the call with one string argument between a prefix and a suffix. */
static void sayString(JNIEnv *env, const char *before, jstring value, const char *after)
{
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    say(env, "%s%s%s", before, chars ? chars : "null", after);
    if (chars)
        (*env)->ReleaseStringUTFChars(env, value, chars);
}

NATIVE(void, OnResetConsented)(JNIEnv *env, jclass cls) { say(env, "OnResetConsented()"); }
NATIVE(void, OnInterstitialImpression)(JNIEnv *env, jclass cls) { say(env, "OnInterstitialImpression()"); }
NATIVE(void, OnShouldReward)(JNIEnv *env, jclass cls) { say(env, "OnShouldReward()"); }
NATIVE(void, OnRegisterNotifications)(JNIEnv *env, jclass cls) { say(env, "OnRegisterNotifications()"); }
NATIVE(void, RateFlowCompleted)(JNIEnv *env, jclass cls) { say(env, "RateFlowCompleted()"); }

NATIVE(void, OnConsented)(JNIEnv *env, jclass cls, jboolean isUnderGDPR)
{
    say(env, "OnConsented(%s)", isUnderGDPR ? "true" : "false");
}

NATIVE(void, nativeSetAppForeground)(JNIEnv *env, jclass cls, jboolean foreground)
{
    say(env, "nativeSetAppForeground(%s)", foreground ? "true" : "false");
}

NATIVE(void, nativeSetBannerHeight)(JNIEnv *env, jclass cls, jint height)
{
    say(env, "nativeSetBannerHeight(%d)", (int)height);
}

NATIVE(void, RateFlowFailed)(JNIEnv *env, jclass cls, jint code)
{
    say(env, "RateFlowFailed(%d)", (int)code);
}

NATIVE(jlong, nativeGetIncUserEventIndex)(JNIEnv *env, jclass cls)
{
    jlong index = userEventIndex++;
    say(env, "nativeGetIncUserEventIndex() = %lld", (long long)index);
    return index;
}

NATIVE(jlong, nativeEventStart)(JNIEnv *env, jclass cls, jstring name)
{
    jlong handle = nextEventHandle++;
    char after[32];
    snprintf(after, sizeof after, ") = %lld", (long long)handle);
    sayString(env, "nativeEventStart(", name, after);
    return handle;
}

NATIVE(void, nativeEventEnd)(JNIEnv *env, jclass cls, jlong handle, jboolean report)
{
    say(env, "nativeEventEnd(%lld, %s)", (long long)handle, report ? "true" : "false");
}

NATIVE(void, nativeEventAddParamLong)(JNIEnv *env, jclass cls, jlong handle, jstring name, jlong value)
{
    char before[48], after[32];
    snprintf(before, sizeof before, "nativeEventAddParamLong(%lld, ", (long long)handle);
    snprintf(after, sizeof after, ", %lld)", (long long)value);
    sayString(env, before, name, after);
}

NATIVE(void, nativeEventAddParamDouble)(JNIEnv *env, jclass cls, jlong handle, jstring name, jdouble value)
{
    char before[48], after[48];
    snprintf(before, sizeof before, "nativeEventAddParamDouble(%lld, ", (long long)handle);
    snprintf(after, sizeof after, ", %g)", (double)value);
    sayString(env, before, name, after);
}

NATIVE(void, nativeEventAddParamString)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring value)
{
    const char *key = (*env)->GetStringUTFChars(env, name, NULL);
    char before[600];
    snprintf(before, sizeof before, "nativeEventAddParamString(%lld, %s, ", (long long)handle, key);
    (*env)->ReleaseStringUTFChars(env, name, key);
    sayString(env, before, value, ")");
}

NATIVE(void, OnPreviousExit)(JNIEnv *env, jclass cls, jstring reason, jlong timestamp,
                             jstring description, jint importance, jint status)
{
    const char *why = (*env)->GetStringUTFChars(env, reason, NULL);
    char before[256], after[64];
    snprintf(before, sizeof before, "OnPreviousExit(%s, %lld, ", why, (long long)timestamp);
    (*env)->ReleaseStringUTFChars(env, reason, why);
    snprintf(after, sizeof after, ", %d, %d)", (int)importance, (int)status);
    sayString(env, before, description, after);
}
