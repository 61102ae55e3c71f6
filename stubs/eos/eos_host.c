/*
 * Stand-in for the native online-services library (the "native host") that drives the Java
 * bridge com.evrivel.mobile.eossdk. It is not that library: it provides the bridge's `native`
 * methods, records each call it gets as one line of text, and answers the bridge's two questions
 * (include redacted data in logs? did the host log this line?) from what its Java side
 * (java/eoshost/EosHost.java) set. Built by the Maven build into target/eoshost/libeoshost.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *events;
static size_t events_len;
static jboolean include_redact = JNI_FALSE;

/* Appends one formatted line to the record. */
static void record(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    pthread_mutex_lock(&lock);
    char *grown = realloc(events, events_len + n + 2);
    if (grown != NULL) {
        events = grown;
        va_start(ap, fmt);
        vsnprintf(events + events_len, n + 1, fmt, ap);
        va_end(ap);
        events_len += n;
        events[events_len++] = '\n';
        events[events_len] = '\0';
    }
    pthread_mutex_unlock(&lock);
}

/* A Java string as a malloc'd UTF-8 copy ("null" for null); the caller frees it. */
static char *utf(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("null");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars != NULL ? chars : "");
    if (chars != NULL) (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* The name() of a Java enum constant, as a malloc'd copy. */
static char *enum_name(JNIEnv *env, jobject e) {
    if (e == NULL) return strdup("null");
    jmethodID name = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e), "name", "()Ljava/lang/String;");
    return utf(env, (jstring) (*env)->CallObjectMethod(env, e, name));
}

JNIEXPORT jboolean JNICALL Java_com_evrivel_mobile_eossdk_EOSLog_IsIncludeRedactEnabled(JNIEnv *env, jclass cls) {
    return include_redact;
}

/* The host logs every line it gets, so the bridge never falls back to logcat. */
JNIEXPORT jboolean JNICALL Java_com_evrivel_mobile_eossdk_EOSLogger_Log(
        JNIEnv *env, jclass cls, jobject category, jobject level, jstring message) {
    char *c = enum_name(env, category), *l = enum_name(env, level), *m = utf(env, message);
    record("Log %s %s %s", c, l, m);
    free(c); free(l); free(m);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSSDK_auth(JNIEnv *env, jclass cls, jstring code) {
    char *c = utf(env, code);
    record("auth %s", c);
    free(c);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnLoadURL(
        JNIEnv *env, jclass cls, jlong instance_id, jlong browser_id, jboolean is_success) {
    record("OnLoadURL %lld %lld %s", (long long) instance_id, (long long) browser_id, is_success ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnExecuteJavascriptFunction(
        JNIEnv *env, jclass cls, jlong instance_id, jlong browser_id, jstring arguments) {
    char *a = utf(env, arguments);
    record("OnExecuteJavascriptFunction %lld %lld %s", (long long) instance_id, (long long) browser_id, a);
    free(a);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnBrowserStatusChange(
        JNIEnv *env, jclass cls, jlong instance_id, jlong browser_id, jobject status) {
    char *s = enum_name(env, status);
    record("OnBrowserStatusChange %lld %lld %s", (long long) instance_id, (long long) browser_id, s);
    free(s);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnEvaluateJavascriptResult(
        JNIEnv *env, jclass cls, jlong instance_id, jlong browser_id, jlong callback_id, jstring output) {
    char *o = utf(env, output);
    record("OnEvaluateJavascriptResult %lld %lld %lld %s",
           (long long) instance_id, (long long) browser_id, (long long) callback_id, o);
    free(o);
}

/* The host's Java side (eoshost.EosHost). */
JNIEXPORT void JNICALL Java_eoshost_EosHost_setIncludeRedact(JNIEnv *env, jclass cls, jboolean include) {
    include_redact = include;
}

/* Returns the lines recorded so far and clears the record. */
JNIEXPORT jstring JNICALL Java_eoshost_EosHost_takeEvents(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring taken = (*env)->NewStringUTF(env, events != NULL ? events : "");
    events_len = 0;
    if (events != NULL) events[0] = '\0';
    pthread_mutex_unlock(&lock);
    return taken;
}
