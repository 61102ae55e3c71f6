/*
 * Stand-in for the native security module libHercules (not to be had here). It is not that
 * module: it provides ProviderHercules's three `native` methods and keeps what they hand it
 * (started or not, the device id, the player id), which its Java side (java/herculeshost/
 * HerculesHost.java) reads back. Built by the Maven build into target/hercules/libHercules.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static char *device_id;
static char *player_id;

/* Replaces *slot with a UTF-8 copy of s (NULL for null). */
static void keep(JNIEnv *env, char **slot, jstring s) {
    char *copy = NULL;
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        if (chars == NULL) return;
        copy = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    pthread_mutex_lock(&lock);
    free(*slot);
    *slot = copy;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_galvivo_hercules_ProviderHercules_initialize(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    initialized = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_galvivo_hercules_ProviderHercules_setDeviceId(JNIEnv *env, jclass cls, jstring did) {
    keep(env, &device_id, did);
}

JNIEXPORT void JNICALL Java_com_galvivo_hercules_ProviderHercules_setPlayerId(JNIEnv *env, jclass cls, jstring id) {
    keep(env, &player_id, id);
}

/* "initialized=<0|1> did=<id> player=<id>", with "null" for an id not handed over. */
JNIEXPORT jstring JNICALL Java_herculeshost_HerculesHost_nativeState(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    const char *did = device_id != NULL ? device_id : "null", *player = player_id != NULL ? player_id : "null";
    size_t n = strlen(did) + strlen(player) + 40;
    char *text = malloc(n);
    if (text != NULL) snprintf(text, n, "initialized=%d did=%s player=%s", initialized, did, player);
    pthread_mutex_unlock(&lock);
    jstring result = text != NULL ? (*env)->NewStringUTF(env, text) : NULL;
    free(text);
    return result;
}

/* Forgets what the SDK handed over, as a new process would. */
JNIEXPORT void JNICALL Java_herculeshost_HerculesHost_nativeReset(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    initialized = 0;
    free(device_id);
    free(player_id);
    device_id = player_id = NULL;
    pthread_mutex_unlock(&lock);
}
