/*
 * Stand-in for libcde, the LinkShell URL protection library, on this machine. It exports the
 * LinkShell natives of com.letv.pp.service.CdeService and com.letv.pp.security.Encryption: it keeps
 * the values given to setEnv, initLinkShell reports ready (0), getVersion gives a version string
 * and getURLFromLinkShell appends the current time as the lsse parameter and the network type set
 * with setEnv as lsnt. No URL is signed.
 * The build compiles it with gcc into the assets as libcde.so.<abi>.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define VERSION "standin-linkshell-1.0"

/*
 * The values live in the process environment, so that every loaded copy of this library sees
 * them (the JVM may bind natives to different copies).
 */
static pthread_mutex_t env_lock = PTHREAD_MUTEX_INITIALIZER;

static jint set_env(JNIEnv *env, jstring jkey, jstring jvalue) {
    const char *key, *value;
    int result;
    if (jkey == NULL) {
        return -1;
    }
    key = (*env)->GetStringUTFChars(env, jkey, NULL);
    value = jvalue == NULL ? "" : (*env)->GetStringUTFChars(env, jvalue, NULL);
    pthread_mutex_lock(&env_lock);
    result = setenv(key, value, 1);
    pthread_mutex_unlock(&env_lock);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    if (jvalue != NULL) {
        (*env)->ReleaseStringUTFChars(env, jvalue, value);
    }
    return result;
}

static jstring url_from_linkshell(JNIEnv *env, jstring jurl) {
    const char *url;
    const char *network_type;
    char *result;
    jstring out;
    size_t len;
    if (jurl == NULL) {
        return NULL;
    }
    url = (*env)->GetStringUTFChars(env, jurl, NULL);
    pthread_mutex_lock(&env_lock);
    network_type = getenv("LINKSHELL_CONFIG_NETWORK_TYPE");
    if (network_type == NULL) {
        network_type = "";
    }
    len = strlen(url) + strlen(network_type) + 48;
    result = malloc(len);
    snprintf(result, len, "%s%clsse=%ld&lsnt=%s", url, strchr(url, '?') ? '&' : '?', (long) time(NULL),
             network_type);
    pthread_mutex_unlock(&env_lock);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    out = (*env)->NewStringUTF(env, result);
    free(result);
    return out;
}

#define LINKSHELL_NATIVES(CLASS)                                                                     \
    JNIEXPORT jint JNICALL Java_##CLASS##_initLinkShell(JNIEnv *env, jobject thiz) { return 0; }     \
    JNIEXPORT jint JNICALL Java_##CLASS##_setEnv(JNIEnv *env, jobject thiz, jstring k, jstring v) {  \
        return set_env(env, k, v);                                                                   \
    }                                                                                                \
    JNIEXPORT jint JNICALL Java_##CLASS##_getTime(JNIEnv *env, jobject thiz) {                       \
        return (jint) time(NULL);                                                                    \
    }                                                                                                \
    JNIEXPORT jstring JNICALL Java_##CLASS##_getVersion(JNIEnv *env, jobject thiz) {                 \
        return (*env)->NewStringUTF(env, VERSION);                                                   \
    }                                                                                                \
    JNIEXPORT jstring JNICALL Java_##CLASS##_getURLFromLinkShell(JNIEnv *env, jobject thiz,          \
                                                                 jstring url) {                      \
        return url_from_linkshell(env, url);                                                         \
    }

LINKSHELL_NATIVES(com_letv_pp_service_CdeService)
LINKSHELL_NATIVES(com_letv_pp_security_Encryption)
