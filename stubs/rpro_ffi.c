/*
 * Stand-in for the native engine librpro_ffi.so (not rebuilt): every native method of the four
 * Native classes prints one line "rpro_ffi <name> <args>" and returns true where it returns a
 * boolean. The lines are also kept, so that tests can read them back (si.obvaro.dev.FfiCalls).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls;
static size_t length;

static void say(const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    int n = vsnprintf(line, sizeof line - 1, format, args);
    va_end(args);
    if (n < 0) return;
    if (n > (int) sizeof line - 2) n = sizeof line - 2;
    line[n++] = '\n';
    line[n] = 0;
    pthread_mutex_lock(&lock);
    fputs(line, stdout);
    fflush(stdout);
    char *grown = realloc(calls, length + n + 1);
    if (grown) {
        calls = grown;
        memcpy(calls + length, line, n + 1);
        length += n;
    }
    pthread_mutex_unlock(&lock);
}

static const char *object(jobject value) { return value ? "surface" : "null"; }

static void name_of(JNIEnv *env, jclass cls, char *out, size_t size) {
    jclass type = (*env)->GetObjectClass(env, cls);
    jmethodID getName = (*env)->GetMethodID(env, type, "getName", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, cls, getName);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

#define DISPLAY(name) Java_si_obvaro_app_RproDisplayHost_00024Native_##name

JNIEXPORT jboolean JNICALL DISPLAY(nativeAttach)(JNIEnv *env, jclass c, jobject surface) {
    say("rpro_ffi nativeAttach %s", object(surface));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL DISPLAY(nativeAttachTexture)(JNIEnv *env, jclass c, jint id, jobject surface) {
    say("rpro_ffi nativeAttachTexture %d %s", id, object(surface));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL DISPLAY(nativeDecoderCapacity)(JNIEnv *env, jclass c, jstring codec, jstring mime,
                                                      jint instances, jdouble rate, jboolean achievable) {
    const char *a = (*env)->GetStringUTFChars(env, codec, NULL);
    const char *b = (*env)->GetStringUTFChars(env, mime, NULL);
    say("rpro_ffi nativeDecoderCapacity %s %s %d %.1f %s", a, b, instances, rate, achievable ? "true" : "false");
    (*env)->ReleaseStringUTFChars(env, codec, a);
    (*env)->ReleaseStringUTFChars(env, mime, b);
}

JNIEXPORT void JNICALL DISPLAY(nativeDetach)(JNIEnv *env, jclass c) { say("rpro_ffi nativeDetach"); }

JNIEXPORT void JNICALL DISPLAY(nativeDetachTexture)(JNIEnv *env, jclass c, jint id) {
    say("rpro_ffi nativeDetachTexture %d", id);
}

JNIEXPORT jboolean JNICALL DISPLAY(nativeTextureReady)(JNIEnv *env, jclass c, jint id, jboolean ready) {
    say("rpro_ffi nativeTextureReady %d %s", id, ready ? "true" : "false");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL DISPLAY(nativeShutdown)(JNIEnv *env, jclass c) { say("rpro_ffi nativeShutdown"); }

JNIEXPORT void JNICALL DISPLAY(nativeTrimMemory)(JNIEnv *env, jclass c, jint level) {
    say("rpro_ffi nativeTrimMemory %d", level);
}

JNIEXPORT void JNICALL Java_si_obvaro_app_RproGalleryHost_00024Native_nativeAccessChanged(JNIEnv *env, jclass c, jint level) {
    say("rpro_ffi nativeAccessChanged %d", level);
}

static void registered(JNIEnv *env, jclass host) {
    char name[256];
    name_of(env, host, name, sizeof name);
    say("rpro_ffi nativeRegister %s", name);
}

JNIEXPORT void JNICALL Java_si_obvaro_app_RproGalleryHost_00024Native_nativeRegister(JNIEnv *env, jclass c, jclass host) {
    registered(env, host);
}

JNIEXPORT void JNICALL Java_si_obvaro_app_RproGenerationHost_00024Native_nativeRegister(JNIEnv *env, jclass c, jclass host) {
    registered(env, host);
}

JNIEXPORT void JNICALL Java_si_obvaro_app_RproAgentHost_00024Native_nativeRegister(JNIEnv *env, jclass c, jclass host) {
    registered(env, host);
}

JNIEXPORT void JNICALL Java_si_obvaro_app_RproAgentHost_00024Native_nativeStopRequested(JNIEnv *env, jclass c) {
    say("rpro_ffi nativeStopRequested");
}

/* The lines said since the last call, for tests. */
JNIEXPORT jstring JNICALL Java_si_obvaro_dev_FfiCalls_drain(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jstring text = (*env)->NewStringUTF(env, calls ? calls : "");
    length = 0;
    if (calls) calls[0] = 0;
    pthread_mutex_unlock(&lock);
    return text;
}
