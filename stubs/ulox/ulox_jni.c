/* Stand-in for the pod's JNI layer (libulox_jni), not the real library: the native methods of
 * com.zaldavia.app.lox.LoxNative, each handing on to the stand-in store in ulox_connector.c. */
#include <jni.h>
#include <stdlib.h>
#include "ulox_connector.h"

#define FN(name) JNICALL Java_com_zaldavia_app_lox_LoxNative_##name
#define STR(s) const char *s##_c = (*env)->GetStringUTFChars(env, s, NULL)
#define FREE(s) (*env)->ReleaseStringUTFChars(env, s, s##_c)

JNIEXPORT jlong FN(nativeOpen)(JNIEnv *env, jobject self, jstring wk, jstring seed) {
    STR(wk);
    STR(seed);
    jlong h = ulox_open(wk_c, seed_c);
    FREE(wk);
    FREE(seed);
    return h;
}

JNIEXPORT void FN(nativeClose)(JNIEnv *env, jobject self, jlong h) {
    ulox_close(h);
}

JNIEXPORT jstring FN(nativeListJson)(JNIEnv *env, jobject self, jlong h) {
    char *json = ulox_list_json(h);
    jstring result = json ? (*env)->NewStringUTF(env, json) : NULL;
    free(json);
    return result;
}

JNIEXPORT jbyteArray FN(nativeRead)(JNIEnv *env, jobject self, jlong h, jstring id) {
    STR(id);
    size_t size;
    const unsigned char *data = ulox_read(h, id_c, &size);
    FREE(id);
    if (!data) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, (jsize)size);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize)size, (const jbyte *)data);
    return result;
}

JNIEXPORT jint FN(nativeWrite)(JNIEnv *env, jobject self, jlong h, jstring id, jstring name,
                               jstring parent, jbyteArray data) {
    STR(id);
    STR(name);
    STR(parent);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jint rc = ulox_write(h, id_c, name_c, parent_c, bytes, (*env)->GetArrayLength(env, data));
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    FREE(id);
    FREE(name);
    FREE(parent);
    return rc;
}

static jstring create(JNIEnv *env, jlong h, const char *kind, jstring name, jstring parent,
                      const void *data, size_t size) {
    STR(name);
    STR(parent);
    const char *id = ulox_create(h, kind, name_c, parent_c, data, size);
    FREE(name);
    FREE(parent);
    return id ? (*env)->NewStringUTF(env, id) : NULL;
}

JNIEXPORT jstring FN(nativeCreateFile)(JNIEnv *env, jobject self, jlong h, jstring name,
                                       jstring parent, jbyteArray data) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jstring id = create(env, h, "files", name, parent, bytes, (*env)->GetArrayLength(env, data));
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return id;
}

JNIEXPORT jstring FN(nativeCreateFolder)(JNIEnv *env, jobject self, jlong h, jstring name,
                                         jstring parent) {
    return create(env, h, "folder", name, parent, "", 0);
}

JNIEXPORT jint FN(nativeDelete)(JNIEnv *env, jobject self, jlong h, jstring id) {
    STR(id);
    jint rc = ulox_delete(h, id_c);
    FREE(id);
    return rc;
}

JNIEXPORT jint FN(nativeUpdateMeta)(JNIEnv *env, jobject self, jlong h, jstring id, jstring kind,
                                    jstring name, jstring parent, jlong size) {
    STR(id);
    STR(kind);
    STR(name);
    STR(parent);
    jint rc = ulox_update_meta(h, id_c, kind_c, name_c, parent_c, size);
    FREE(id);
    FREE(kind);
    FREE(name);
    FREE(parent);
    return rc;
}

JNIEXPORT jlong FN(nativeCapacity)(JNIEnv *env, jobject self, jlong h) {
    return ulox_capacity(h);
}
