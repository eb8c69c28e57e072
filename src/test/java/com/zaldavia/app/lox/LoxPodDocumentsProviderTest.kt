/*
 * Exercises LoxPodDocumentsProvider through the ContentResolver and DocumentsContract, as a
 * documents client would. Pods are registered straight into LoxVaultStore; the tests then check
 * roots, listings, document rows, reads, writes, tree-scoped access, create, rename and delete,
 * and refusals. A pod's root has the id "root:<podId>" and an item the id "<podId>/<itemId>".
 * Writes reach the pod only when a close listener runs on a "lox-docs-io" looper, so tests idle
 * those loopers before reading back. The cache folder "loxpod" must be empty afterwards.
 */
package com.zaldavia.app.lox

import android.content.ComponentCallbacks2
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileNotFoundException
import java.util.Base64

/** The provider called through the ContentResolver, as Android's Files app calls it. */
@RunWith(RobolectricTestRunner::class)
class LoxPodDocumentsProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver
    private val authority = LoxPodDocumentsProvider.AUTHORITY

    /** Registers a pod whose seed names it in the native store; returns its root's document id. */
    private fun pod(podId: String, name: String = podId, seed: String = base64(podId)): String {
        // The signing seed defaults to base64 of the podId, so a test can open the same pod itself
        // through LoxNative with base64("wk") and that seed.
        LoxVaultStore.registerPod(context, LoxVaultStore.Pod(podId, name, base64("wk"), seed))
        return "root:$podId"
    }

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private fun uri(documentId: String) = DocumentsContract.buildDocumentUri(authority, documentId)

    /**
     * The Bundle-typed null selects the query overload that takes query args. Each row's value for
     * the column is returned in cursor order, or null where the cell is null.
     */
    private fun rows(uri: Uri, column: String): List<String?> =
        resolver.query(uri, null, null as Bundle?, null)!!.use { c ->
            List(c.count) { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow(column)) }
        }

    private fun children(documentId: String) =
        rows(DocumentsContract.buildChildDocumentsUri(authority, documentId), Document.COLUMN_DISPLAY_NAME)

    private fun create(parentId: String, mimeType: String, name: String) =
        DocumentsContract.getDocumentId(DocumentsContract.createDocument(resolver, uri(parentId), mimeType, name)!!)

    /** Runs the descriptors' close listeners on the I/O threads (earlier tests' providers left theirs). */
    private fun idleIo() = ShadowLooper.getAllLoopers().filter { it.thread.name == "lox-docs-io" }.forEach { shadowOf(it).idle() }

    private fun read(documentId: String) = resolver.openInputStream(uri(documentId))!!.use { it.readBytes() }

    /**
     * Only a FileNotFoundException passes. Any other exception, or none at all, fails the
     * assertion.
     */
    private fun assertNotFound(action: () -> Unit) =
        assertTrue(runCatching(action).exceptionOrNull() is FileNotFoundException)

    @Test
    fun oneRootPerPodWithItsNameAndCapacity() {
        pod("roots", "Fotos")
        val uri = DocumentsContract.buildRootsUri(authority)
        // Rows from several pods can be present, so this pod's row is found by its root id and the
        // same index is used for each column.
        val row = rows(uri, Root.COLUMN_ROOT_ID).indexOf("roots")
        assertEquals("LoxPod: Fotos", rows(uri, Root.COLUMN_TITLE)[row])
        assertEquals("root:roots", rows(uri, Root.COLUMN_DOCUMENT_ID)[row])
        // The capacity comes back as text through getString; 1048576 is 1024 × 1024.
        assertEquals("1048576", rows(uri, Root.COLUMN_CAPACITY_BYTES)[row])
    }

    @Test
    fun listsChildrenOfARootAndOfAFolderAndOneDocumentsRow() {
        val root = pod("listing", "Casa")
        val folder = create(root, Document.MIME_TYPE_DIR, "Docs")
        val photo = create(folder, "image/jpeg", "Foto.JPG")
        create(root, "text/plain", "nota.txt")
        // The root lists only its direct children; Foto.JPG stays inside Docs.
        assertEquals(listOf("Docs", "nota.txt"), children(root))
        assertEquals(listOf("Foto.JPG"), children(folder))
        assertEquals(listOf("Casa"), rows(uri(root), Document.COLUMN_DISPLAY_NAME))
        // A pod's root is a directory titled with the pod's name rather than its id.
        assertEquals(listOf(Document.MIME_TYPE_DIR), rows(uri(root), Document.COLUMN_MIME_TYPE))
        assertEquals(listOf("image/jpeg"), rows(uri(photo), Document.COLUMN_MIME_TYPE))
        val readme = create(root, "text/plain", "README")
        // README has no extension, and although it was created as text/plain its row reports
        // application/octet-stream.
        assertEquals(listOf("application/octet-stream"), rows(uri(readme), Document.COLUMN_MIME_TYPE))
    }

    @Test
    fun readingGivesTheItemsBytes() {
        pod("reading")
        val h = LoxNative.nativeOpen(base64("wk"), base64("reading"))
        // Opening the pod natively with the same wrapping key and seed that pod() stored lets the
        // test add an item directly. The returned id after "podId/" forms the provider's document
        // id.
        val id = LoxNative.nativeCreateFile(h, "hola.txt", "", "hola".toByteArray())
        assertArrayEquals("hola".toByteArray(), read("reading/$id"))
    }

    @Test
    fun writingGoesBackToThePodOnCloseAndLeavesNoTempFile() {
        val file = create(pod("writing"), "text/plain", "a.txt")
        // Mode "w" writes through the provider's descriptor; idleIo then runs the close listener
        // that stores the bytes in the pod.
        resolver.openOutputStream(uri(file), "w")!!.use { it.write("nuevo".toByteArray()) }
        idleIo()
        assertArrayEquals("nuevo".toByteArray(), read(file))
        // "rwt" truncates first, so "ok" replaces "nuevo" entirely; without truncation,
        // overwriting the first two bytes would leave "okevo".
        resolver.openOutputStream(uri(file), "rwt")!!.use { it.write("ok".toByteArray()) }
        idleIo()
        assertArrayEquals("ok".toByteArray(), read(file))
        // Idled once more before counting the files in cache/loxpod, which must be empty once
        // every close listener has run.
        idleIo()
        assertEquals(0, File(context.cacheDir, "loxpod").list()!!.size)
    }

    @Test
    fun treeAccessReachesOnlyDocumentsUnderTheTreesFolder() {
        val root = pod("tree")
        val folder = create(root, Document.MIME_TYPE_DIR, "Carpeta")
        val file = create(folder, "text/plain", "a.txt")
        val outside = create(root, "text/plain", "b.txt")
        val other = create(pod("other-tree"), "text/plain", "c.txt")
        // A document URI built on a tree reaches only the tree's top document and what lies below
        // it. A query outside it throws, so runCatching turns access into true or false.
        fun inTree(top: String, documentId: String) = runCatching {
            val tree = DocumentsContract.buildTreeDocumentUri(authority, top)
            rows(DocumentsContract.buildDocumentUriUsingTree(tree, documentId), Document.COLUMN_DISPLAY_NAME)
        }.isSuccess
        assertTrue(inTree(root, file))
        assertTrue(inTree(folder, file))
        // b.txt lies in the root but not under Carpeta, and c.txt in another pod lies outside even
        // this root's tree.
        assertFalse(inTree(folder, outside))
        assertFalse(inTree(root, other))
    }

    @Test
    fun createsDeletesAndRenamesItems() {
        val root = pod("editing")
        val folder = create(root, Document.MIME_TYPE_DIR, "Carpeta")
        val file = create(folder, "text/plain", "viejo.txt")
        assertEquals(listOf(Document.MIME_TYPE_DIR), rows(uri(folder), Document.COLUMN_MIME_TYPE))
        DocumentsContract.renameDocument(resolver, uri(file), "nuevo.txt")
        assertEquals(listOf("nuevo.txt"), children(folder))
        DocumentsContract.deleteDocument(resolver, uri(file))
        assertEquals(listOf<String>(), children(folder))
    }

    @Test
    fun refusesRootsUnopenedPodsAndUnknownItems() {
        val root = pod("refusing")
        // A pod's root can be neither deleted nor renamed; both attempts end in
        // FileNotFoundException.
        assertNotFound { DocumentsContract.deleteDocument(resolver, uri(root)) }
        assertNotFound { DocumentsContract.renameDocument(resolver, uri(root), "x") }
        // "no es base64" is not valid base64, so the pod registers but can't be opened. It then
        // lists no children and refuses creation.
        val locked = pod("locked", seed = "no es base64")
        assertNotFound { create(locked, "text/plain", "a.txt") }
        assertEquals(listOf<String>(), children(locked))
        // For an unknown item, opening a stream fails, while a query gives an empty cursor instead
        // of throwing.
        assertNotFound { resolver.openInputStream(uri("refusing/nada")) }
        assertEquals(listOf<String>(), rows(uri("refusing/nada"), Document.COLUMN_DISPLAY_NAME))
        assertNotFound { DocumentsContract.renameDocument(resolver, uri("refusing/nada"), "x") }
    }

    @Test
    fun reopensASessionThatOnTrimMemoryClosed() {
        val root = pod("trimmed")
        create(root, "text/plain", "a.txt")
        // localContentProvider is the provider instance in this process, so onTrimMemory can be
        // called on it directly.
        val provider = resolver.acquireContentProviderClient(authority)!!.localContentProvider!!
        // After a trim closes the pod's session, the next listing must reopen it and still see
        // a.txt.
        provider.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        assertEquals(listOf("a.txt"), children(root))
        val file = create(root, "text/plain", "b.txt")
        resolver.openOutputStream(uri(file), "w")!!.use {
            // Trimming while a write descriptor is open must not lose the write: the close
            // listener still saves "guardado" to the pod.
            provider.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            it.write("guardado".toByteArray())
        }
        idleIo()
        assertArrayEquals("guardado".toByteArray(), read(file))
    }
}
