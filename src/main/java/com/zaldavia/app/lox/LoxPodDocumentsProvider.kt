package com.zaldavia.app.lox

import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.os.CancellationSignal
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.util.Log
import android.webkit.MimeTypeMap

import com.zaldavia.app.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONArray

/**
 * Expone los LoxPods del Vault como una raíz por pod en el Explorador de
 * Archivos de Android (DocumentsContract).
 *
 *  - Abrir un archivo descifra su contenido a un temporal en cache; el
 *    Explorador lee ese temporal a través de un ParcelFileDescriptor. Al cerrar
 *    el descriptor (callback de limpieza en el hilo I/O) se vuelve a escribir
 *    el temporal en el pod si fue escritura, y el temporal se borra.
 *  - Las sesiones nativas por pod se abren con las claves del pod y se
 *    cachean hasta shutdown() u onTrimMemory().
 *  - La limpieza de los descriptores ocurre en un HandlerThread.
 */
class LoxPodDocumentsProvider : DocumentsProvider() {

    companion object {
        private const val TAG = "LoxPodDocsProvider"
        const val AUTHORITY = "com.zaldavia.app.documents"

        private val DEFAULT_ROOT_PROJECTION = arrayOf(
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES,
            Root.COLUMN_CAPACITY_BYTES
        )

        private val DEFAULT_DOCUMENT_PROJECTION = arrayOf(
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE
        )

        /** Delimitador entre podId e itemId dentro del documentId. */
        private const val SEP = "/"

        /**
         * Prefijo que distingue la raíz de un pod ("root:<podId>") de sus
         * items ("podId/itemId"), de modo que la raíz no coincide con ningún hijo.
         */
        private const val ROOT_PREFIX = "root:"
    }

    /** ID del documento que representa la raíz de un pod ("root:<podId>"). */
    private fun rootDocId(podId: String) = "$ROOT_PREFIX$podId"

    /** ¿documentId es una raíz de pod (no un item)? */
    private fun isRootDoc(documentId: String) = documentId.startsWith(ROOT_PREFIX)

    /** Extrae el podId de un documentId de raíz ("root:<podId>"). */
    private fun podIdOfRoot(documentId: String) = documentId.removePrefix(ROOT_PREFIX)

    private val lock = Any()

    /** podId -> handle de sesión nativa. */
    private val handles = HashMap<String, Long>()

    private lateinit var ioThread: HandlerThread

    /** Cierre: libera las sesiones nativas y el hilo I/O. */
    override fun shutdown() {
        // The lock keeps handleFor from caching a new handle while the sessions are being closed.
        synchronized(lock) {
            handles.values.forEach { h ->
                if (h != 0L) try { LoxNative.nativeClose(h) } catch (t: Throwable) {
                    Log.w(TAG, "close: $t")
                }
            }
            handles.clear()
        }
        // quitSafely lets cleanup messages that are already queued finish before the thread stops.
        if (::ioThread.isInitialized) ioThread.quitSafely()
    }

    /** El SO pide aliviar memoria: cierra las sesiones (se reabren cuando
     *  vuelven a hacer falta). */
    override fun onTrimMemory(level: Int) {
        // Clearing the map makes the next handleFor call reopen the session with the pod's keys.
        super.onTrimMemory(level)
        synchronized(lock) {
            handles.values.forEach { h ->
                if (h != 0L) try { LoxNative.nativeClose(h) } catch (_: Throwable) {}
            }
            handles.clear()
        }
    }

    override fun onCreate(): Boolean {
        // openWithCleanup takes this thread's looper, so the thread must be started here.
        ioThread = HandlerThread("lox-docs-io").also { it.start() }
        return true
    }

    // ---------- Sesiones nativas por pod ----------

    /**
     * Devuelve el handle de sesión del pod, abriéndolo si hace falta.
     * Devuelve 0 si el pod no está registrado o no se pudo abrir.
     */
    private fun handleFor(podId: String): Long {
        // The open happens under the lock, so concurrent callers for the same pod share one
        // session.
        synchronized(lock) {
            val cached = handles[podId]
            // A zero handle is never stored, so a failed open is retried on the next call.
            if (cached != null && cached != 0L) return cached
            val ctx = context ?: return 0L
            val pod = LoxVaultStore.getPod(ctx, podId) ?: run {
                Log.w(TAG, "Pod no registrado: $podId")
                return 0L
            }
            val h = try {
                LoxNative.nativeOpen(pod.wrappingKey, pod.signingSeed)
            } catch (t: Throwable) {
                Log.e(TAG, "nativeOpen fallo: $t")
                0L
            }
            // A handle that failed to open is not cached.
            if (h != 0L) handles[podId] = h
            return h
        }
    }

    /** Item de un pod (id, nombre, parentId, esCarpeta, tamaño, fecha). */
    private data class LoxItem(
        val id: String,
        val name: String,
        val parentId: String,
        val isDir: Boolean,
        val size: Long,
        val updatedAt: Long
    )

    private fun listItems(podId: String): List<LoxItem> {
        val h = handleFor(podId)
        if (h == 0L) return emptyList()
        // A native failure or a null result shows as an empty listing rather than an error.
        val json = try {
            LoxNative.nativeListJson(h)
        } catch (t: Throwable) {
            null
        } ?: return emptyList()
        return parseItems(json)
    }

    private fun parseItems(json: String): List<LoxItem> = try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // "id" is required. One entry without it throws, and the catch below turns the whole
            // listing into an empty list.
            LoxItem(
                id = o.getString("id"),
                name = o.optString("name", ""),
                parentId = o.optString("parentId", ""),
                isDir = o.optString("kind", "files") == "folder",
                size = o.optLong("size", 0L),
                updatedAt = o.optLong("updatedAt", 0L)
            )
        }
    } catch (e: Exception) {
        Log.e(TAG, "parseItems: $e")
        emptyList()
    }

    /** documentId compuesto "podId/itemId". */
    private fun itemDocId(podId: String, itemId: String) = "$podId$SEP$itemId"

    /**
     * An item's pod is everything before the first "/", and itemIdOf takes everything after it. So
     * "p1/a/b" gives pod "p1" and item "a/b".
     */
    private fun podIdOf(documentId: String) = if (isRootDoc(documentId)) podIdOfRoot(documentId)
        else documentId.substringBefore(SEP)

    /** itemId de un documentId; vacío para la raíz o si no hay separador. */
    private fun itemIdOf(documentId: String) = if (isRootDoc(documentId)) ""
        else documentId.substringAfter(SEP, "")

    // ---------- Raíces ----------

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        val ctx = context ?: return cursor
        val pods = LoxVaultStore.listPods(ctx)
        for (pod in pods) {
            val rootFlags = Root.FLAG_SUPPORTS_CREATE or
                    Root.FLAG_SUPPORTS_IS_CHILD
            val capacity = try {
                val h = handleFor(pod.podId)
                if (h != 0L) LoxNative.nativeCapacity(h) else 0L
            } catch (t: Throwable) { 0L }

            cursor.newRow().apply {
                add(Root.COLUMN_ROOT_ID, pod.podId)
                add(Root.COLUMN_DOCUMENT_ID, rootDocId(pod.podId))
                add(Root.COLUMN_TITLE, "LoxPod: ${pod.name}")
                add(Root.COLUMN_SUMMARY, "ULOX cifrado de extremo a extremo")
                add(Root.COLUMN_FLAGS, rootFlags)
                add(Root.COLUMN_ICON, R.mipmap.ic_launcher)
                add(Root.COLUMN_MIME_TYPES, "*/*")
                // When capacity is zero or could not be read, both byte columns are left out.
                // Otherwise available bytes are reported equal to capacity.
                if (capacity > 0) {
                    add(Root.COLUMN_CAPACITY_BYTES, capacity)
                    add(Root.COLUMN_AVAILABLE_BYTES, capacity)
                }
            }
        }
        // Lets the Files app re-query roots when a change is notified on the roots URI.
        cursor.setNotificationUri(
            ctx.contentResolver,
            DocumentsContract.buildRootsUri(AUTHORITY)
        )
        return cursor
    }

    // ---------- Documentos ----------

    /** ¿documentId está bajo parentDocumentId (hijo, nieto...) en el mismo pod? */
    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val podId = podIdOf(documentId)
        if (isRootDoc(documentId) || podIdOf(parentDocumentId) != podId) return false
        val parentItemId = itemIdOf(parentDocumentId)
        val items = listItems(podId)
        // Walks up from the item; an empty parentItemId (the pod root) matches every item.
        return generateSequence(items.firstOrNull { it.id == itemIdOf(documentId) }) { cur ->
            items.firstOrNull { it.id == cur.parentId }
        }.take(items.size).any { it.parentId == parentItemId }
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        val podId = podIdOf(documentId)

        // Raíz de pod
        if (isRootDoc(documentId)) {
            val ctx = context
            // Falls back to the podId as the title when the pod is not registered.
            var rootName: String? = podId
            if (ctx != null) {
                val pod = LoxVaultStore.getPod(ctx, podId)
                if (pod != null) rootName = pod.name
            }
            addDirRow(cursor, documentId, rootName, 0L)
            return cursor
        }

        // Item individual
        val itemId = itemIdOf(documentId)
        // Each lookup lists the whole pod. An unknown id returns an empty cursor.
        val item = listItems(podId).firstOrNull { it.id == itemId } ?: return cursor
        addItemRow(cursor, podId, item)
        return cursor
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        val podId = podIdOf(parentDocumentId)
        // La raíz (root:<podId>) lista los items del pod sin padre; un item
        // anidado lista los de su carpeta (podId/itemId).
        val parentItemId = if (isRootDoc(parentDocumentId)) "" else itemIdOf(parentDocumentId)

        // Root children are the items whose parentId is empty.
        val children = listItems(podId).filter { it.parentId == parentItemId }
        for (child in children) {
            addItemRow(cursor, podId, child)
        }
        // Subscribes this listing to the same URI that notifyParent signals.
        context?.contentResolver?.let {
            cursor.setNotificationUri(
                it,
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocumentId)
            )
        }
        return cursor
    }

    private fun addDirRow(
        cursor: MatrixCursor,
        documentId: String,
        displayName: String?,
        lastModified: Long
    ) {
        // Every directory row gets these flags, pod roots included, though delete and rename
        // refuse the root.
        val flags = Document.FLAG_DIR_SUPPORTS_CREATE or
                Document.FLAG_SUPPORTS_DELETE or
                Document.FLAG_SUPPORTS_RENAME
        cursor.newRow().apply {
            add(Document.COLUMN_DOCUMENT_ID, documentId)
            add(Document.COLUMN_DISPLAY_NAME, displayName)
            add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR)
            add(Document.COLUMN_LAST_MODIFIED, lastModified)
            add(Document.COLUMN_FLAGS, flags)
            add(Document.COLUMN_SIZE, 0L)
        }
    }

    private fun addItemRow(cursor: MatrixCursor, podId: String, item: LoxItem) {
        val docId = itemDocId(podId, item.id)
        if (item.isDir) {
            addDirRow(cursor, docId, item.name, item.updatedAt)
            return
        }
        val flags = Document.FLAG_SUPPORTS_WRITE or
                Document.FLAG_SUPPORTS_DELETE or
                Document.FLAG_SUPPORTS_RENAME
        cursor.newRow().apply {
            add(Document.COLUMN_DOCUMENT_ID, docId)
            add(Document.COLUMN_DISPLAY_NAME, item.name)
            add(Document.COLUMN_MIME_TYPE, mimeOf(item.name))
            add(Document.COLUMN_LAST_MODIFIED, item.updatedAt)
            add(Document.COLUMN_FLAGS, flags)
            add(Document.COLUMN_SIZE, item.size)
        }
    }

    private fun mimeOf(name: String): String {
        // Only the text after the last dot counts, lowercased. "Foto.JPG" gives "jpg" and then
        // "image/jpeg". "README" has no extension and gives "application/octet-stream".
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isEmpty()) return "application/octet-stream"
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: "application/octet-stream"
    }

    // ---------- Apertura / escritura de archivos ----------

    @Throws(FileNotFoundException::class)
    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?
    ): ParcelFileDescriptor {
        val podId = podIdOf(documentId)
        val itemId = itemIdOf(documentId)
        val h = handleFor(podId)
        // Root ids and ids without a separator yield an empty itemId and cannot be opened.
        if (h == 0L || itemId.isEmpty()) {
            throw FileNotFoundException("Sesión no disponible para $documentId")
        }
        val ctx = context ?: throw FileNotFoundException("Sin contexto")

        // Any mode containing "w" counts as a write and triggers re-encryption on close.
        val isWrite = mode.contains("w")
        val item = listItems(podId).firstOrNull { it.id == itemId }
            ?: throw FileNotFoundException("Item no encontrado: $itemId")

        // Temporal en cache con el contenido en claro; se re-escribe al pod al cerrar.
        val cacheDir = File(ctx.cacheDir, "loxpod").apply { mkdirs() }
        // nanoTime keeps two concurrent opens of the same item from sharing one temp file. Hash
        // codes stand in for the raw ids in the file name.
        val tmp = File(
            cacheDir,
            "${podId.hashCode()}_${itemId.hashCode()}_${System.nanoTime()}.tmp"
        )

        // Modes without "w", or with "r" and no "t" ("r", "rw"), start from the decrypted content.
        // Write-only and truncating modes ("w", "wt", "rwt") start from an empty temp file, so the
        // pod item is replaced by whatever the client writes.
        if (!isWrite || (mode.contains("r") && !mode.contains("t"))) {
            // Lectura: descifra el contenido al temporal.
            val plain = try {
                LoxNative.nativeRead(h, itemId)
            } catch (t: Throwable) {
                null
            }
            if (plain != null) {
                FileOutputStream(tmp).use { it.write(plain) }
            } else if (item.size == 0L) {
                // Sin contenido: temporal vacío.
                tmp.createNewFile()
            } else {
                throw FileNotFoundException("No se pudo leer $itemId")
            }
        } else {
            tmp.createNewFile()
        }

        return openWithCleanup(tmp, item, podId, isWrite)
    }

    /**
     * Abre el temporal y, al cerrar, re-cifra (si fue escritura) y borra el temporal.
     * La limpieza ocurre con un Handler sobre el hilo I/O para no bloquear la UI.
     */
    @Throws(IOException::class)
    private fun openWithCleanup(
        tmp: File,
        item: LoxItem,
        podId: String,
        write: Boolean
    ): ParcelFileDescriptor {
        val handler = Handler(ioThread.looper)
        val accessMode = if (write) ParcelFileDescriptor.MODE_READ_WRITE
        else ParcelFileDescriptor.MODE_READ_ONLY

        // Runs on the I/O thread once the client closes the descriptor. A non-null err means the
        // client closed with an error, so nothing is written back. The temp file is deleted in
        // every case.
        return ParcelFileDescriptor.open(tmp, accessMode, handler) { err ->
            try {
                if (write && err == null) {
                    val bytes = tmp.readBytes()
                    val rc = try {
                        // onTrimMemory may have closed the session since the open, so it is
                        // looked up (and reopened) now.
                        LoxNative.nativeWrite(
                            handleFor(podId), item.id, item.name, item.parentId, bytes
                        )
                    } catch (t: Throwable) {
                        Log.e(TAG, "nativeWrite: $t")
                        -1
                    }
                    // The client has already closed, so a failed write can only be logged here.
                    if (rc != 0) {
                        Log.e(TAG, "nativeWrite rc=$rc para ${item.id}")
                    }
                    // Avisa al padre para que el explorador refresque tamaño y fecha.
                    notifyParent(podId, item.parentId)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "cierre openDocument: $t")
            } finally {
                // The plaintext temp file is removed even when nativeWrite failed or threw.
                try { tmp.delete() } catch (_: Throwable) {}
            }
        }
    }

    // ---------- Crear / borrar / renombrar ----------

    @Throws(FileNotFoundException::class)
    override fun createDocument(
        parentDocumentId: String,
        mimeType: String,
        displayName: String
    ): String {
        val podId = podIdOf(parentDocumentId)
        // An empty parentItemId places the new item at the top level of the pod.
        val parentItemId = if (isRootDoc(parentDocumentId)) "" else itemIdOf(parentDocumentId)
        val h = handleFor(podId)
        if (h == 0L) throw FileNotFoundException("Sesión no disponible")

        val newId = try {
            if (mimeType == Document.MIME_TYPE_DIR) {
                LoxNative.nativeCreateFolder(h, displayName, parentItemId)
            } else {
                // The file starts with no content. Its bytes arrive later through a write-mode
                // openDocument.
                LoxNative.nativeCreateFile(
                    h, displayName, parentItemId, ByteArray(0)
                )
            }
        } catch (t: Throwable) {
            null
        } ?: throw FileNotFoundException("No se pudo crear $displayName")

        // Avisa al padre para que el explorador refresque y muestre lo nuevo.
        notifyParent(podId, parentItemId)
        return itemDocId(podId, newId)
    }

    @Throws(FileNotFoundException::class)
    override fun deleteDocument(documentId: String) {
        val podId = podIdOf(documentId)
        val itemId = itemIdOf(documentId)
        if (itemId.isEmpty()) throw FileNotFoundException("No se puede borrar la raíz")
        val h = handleFor(podId)
        if (h == 0L) throw FileNotFoundException("Sesión no disponible")

        // Averigua el padre antes de borrar, para poder avisarle después.
        val parentItemId = listItems(podId).firstOrNull { it.id == itemId }?.parentId ?: ""

        val rc = try {
            LoxNative.nativeDelete(h, itemId)
        } catch (t: Throwable) {
            -1
        }
        if (rc != 0) {
            throw FileNotFoundException("No se pudo borrar $documentId (rc=$rc)")
        }
        notifyParent(podId, parentItemId)
    }

    @Throws(FileNotFoundException::class)
    override fun renameDocument(documentId: String, displayName: String): String? {
        val podId = podIdOf(documentId)
        val itemId = itemIdOf(documentId)
        if (itemId.isEmpty()) throw FileNotFoundException("No se puede renombrar la raíz")
        val h = handleFor(podId)
        if (h == 0L) throw FileNotFoundException("Sesión no disponible")

        val item = listItems(podId).firstOrNull { it.id == itemId }
            ?: throw FileNotFoundException("Item no encontrado")
        val kind = if (item.isDir) "folder" else "files"
        val rc = try {
            // Kind, parent and size are passed through unchanged, so only the name changes.
            LoxNative.nativeUpdateMeta(
                h, item.id, kind, displayName, item.parentId, item.size
            )
        } catch (t: Throwable) {
            Log.e(TAG, "nativeUpdateMeta: $t")
            -1
        }
        if (rc != 0) {
            throw FileNotFoundException("No se pudo renombrar (rc=$rc)")
        }
        // Avisa al padre para que vea el nombre nuevo.
        notifyParent(podId, item.parentId)
        return null // el documentId no cambia
    }

    // ---------- Notificación de cambios ----------

    /**
     * Avisa al sistema que los hijos de esta carpeta cambiaron
     * (creado/borrado/renombrado/escrito), para que el explorador refresque.
     * Es best-effort: si falla, no rompe la operación.
     */
    private fun notifyParent(podId: String, parentItemId: String) {
        val ctx = context ?: return
        // An empty parent means the pod root, whose id is "root:<podId>".
        val parentDocId = if (parentItemId.isEmpty()) rootDocId(podId) else itemDocId(podId, parentItemId)
        try {
            ctx.contentResolver.notifyChange(
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocId), null
            )
        } catch (t: Throwable) {
            // best-effort
        }
    }

    // ---------- Miniaturas (no soportadas) ----------

    override fun openDocumentThumbnail(
        documentId: String,
        sizeHint: Point,
        signal: CancellationSignal?
    ): AssetFileDescriptor? = null
}
