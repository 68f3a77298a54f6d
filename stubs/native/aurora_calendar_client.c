/* Stand-in for the native calendar core libaurora_calendar_client.so that NativeCalendar loads: a JNI bridge handing
   each call to the static methods of io.github.quatetix.stubs.core.NativeCore (found through the caller's loader). */
#include <jni.h>
#include <stdarg.h>

static jstring forward(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass core = (*env)->FindClass(env, "io/github/quatetix/stubs/core/NativeCore");
    if (core == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, core, name, signature);
    if (method == NULL) return NULL;
    va_list args;
    va_start(args, signature);
    jobject result = (*env)->CallStaticObjectMethodV(env, core, method, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, core);
    /* A pending exception reaches the Kotlin caller unchanged. */
    return (*env)->ExceptionCheck(env) ? NULL : (jstring) result;
}

JNIEXPORT jstring JNICALL Java_io_github_quatetix_calendar_NativeCalendar_execute(
        JNIEnv *env, jobject self, jstring path, jstring request) {
    return forward(env, "execute", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", path, request);
}

JNIEXPORT jstring JNICALL Java_io_github_quatetix_calendar_NativeCalendar_network(
        JNIEnv *env, jobject self, jstring path, jstring request, jbyteArray secret, jbyteArray roots) {
    return forward(env, "network", "(Ljava/lang/String;Ljava/lang/String;[B[B)Ljava/lang/String;", path, request, secret, roots);
}
