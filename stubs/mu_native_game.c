/*
 * Stand-in for the native game library libmu_native_game.so, which is a whole game and is not
 * rebuilt here. It implements the five natives of NativeMainActivity by recording each call as one
 * line of text, printing that line to standard output, and keeping the lines until
 * com.dalrilio.mus6.stubs.NativeGame.takeCalls() takes them. It computes no answer of its own.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls;
static size_t length, capacity;

static void record(JNIEnv *env, const char *format, ...) {
    va_list args;
    va_start(args, format);
    int size = vsnprintf(NULL, 0, format, args);
    va_end(args);
    static const char prefix[] = "native game: ";
    char *printed = malloc(sizeof prefix + size);
    char *line = printed + sizeof prefix - 1;
    memcpy(printed, prefix, sizeof prefix - 1);
    va_start(args, format);
    vsnprintf(line, size + 1, format, args);
    va_end(args);

    pthread_mutex_lock(&lock);
    if (length + size + 2 > capacity) {
        capacity = (length + size + 2) * 2;
        calls = realloc(calls, capacity);
    }
    memcpy(calls + length, line, size);
    length += size;
    calls[length++] = '\n';
    calls[length] = '\0';
    pthread_mutex_unlock(&lock);

    /* Printed through System.out, so it interleaves with what the Java side prints. */
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
            "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, printed));
    free(printed);
}

JNIEXPORT void JNICALL Java_com_dalrilio_mus6_NativeMainActivity_edit(JNIEnv *env, jclass type,
        jlong token, jstring text, jint selection, jint base) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    record(env, "edit(%lld, %s, %d, %d)", (long long) token, chars, selection, base);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_dalrilio_mus6_NativeMainActivity_enter(JNIEnv *env, jclass type,
        jlong token) {
    record(env, "enter(%lld)", (long long) token);
}

JNIEXPORT void JNICALL Java_com_dalrilio_mus6_NativeMainActivity_cancelEdit(JNIEnv *env,
        jclass type, jlong token) {
    record(env, "cancelEdit(%lld)", (long long) token);
}

JNIEXPORT void JNICALL Java_com_dalrilio_mus6_NativeMainActivity_keyboardHeight(JNIEnv *env,
        jclass type, jint height) {
    record(env, "keyboardHeight(%d)", height);
}

JNIEXPORT void JNICALL Java_com_dalrilio_mus6_NativeMainActivity_focusEdit(JNIEnv *env,
        jclass type, jlong token) {
    record(env, "focusEdit(%lld)", (long long) token);
}

JNIEXPORT jstring JNICALL Java_com_dalrilio_mus6_stubs_NativeGame_takeCalls(JNIEnv *env,
        jclass type) {
    pthread_mutex_lock(&lock);
    jstring taken = (*env)->NewStringUTF(env, calls == NULL ? "" : calls);
    length = 0;
    if (calls != NULL) calls[0] = '\0';
    pthread_mutex_unlock(&lock);
    return taken;
}
