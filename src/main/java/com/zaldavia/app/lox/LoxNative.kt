package com.zaldavia.app.lox

/**
 * Puente JNI fino hacia las bibliotecas nativas del pod.
 *
 * El caller pasa el seed y la wrapping key como strings base64 (`*B64`).
 */
internal object LoxNative {
    /**
     * Runs once, on first use of LoxNative; a missing library throws UnsatisfiedLinkError at that
     * point rather than at app start.
     */
    init {
        // ulox_connector se carga explícitamente antes que la capa JNI.
        System.loadLibrary("ulox_connector")
        System.loadLibrary("ulox_jni")
    }

    /**
     * Keys arrive as base64 strings; the returned Long is the handle the other calls take as h.
     */
    external fun nativeOpen(wkB64: String, seedB64: String): Long
    external fun nativeClose(h: Long)
    external fun nativeListJson(h: Long): String
    external fun nativeRead(h: Long, id: String): ByteArray?
    external fun nativeWrite(h: Long, id: String, name: String, parentId: String, data: ByteArray): Int
    external fun nativeCreateFile(h: Long, name: String, parentId: String, data: ByteArray): String?
    external fun nativeCreateFolder(h: Long, name: String, parentId: String): String?
    external fun nativeDelete(h: Long, id: String): Int
    external fun nativeUpdateMeta(h: Long, id: String, kind: String, name: String, parentId: String, size: Long): Int
    external fun nativeCapacity(h: Long): Long
}
