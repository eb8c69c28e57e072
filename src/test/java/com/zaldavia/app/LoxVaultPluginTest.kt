/*
 * Drives the LoxVault plug-in end to end, the way the page's JavaScript would. Each test builds
 * MainActivity under Robolectric and posts a JSON message to the WebView's "androidBridge"
 * interface. It then runs the plug-in loopers and the main looper until the reply has been
 * evaluated, and parses the JSON out of the last script. The tests check registerPod's required
 * fields, listPods' one entry per podId with no keys, the roots-changed notification for the Files
 * app, and unregisterPod.
 */
package com.zaldavia.app

import android.os.Looper
import android.provider.DocumentsContract
import com.getcapacitor.MessageHandler
import com.zaldavia.app.lox.LoxPodDocumentsProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** LoxVault called the way the page's JavaScript calls it, through the bridge MainActivity starts. */
@RunWith(RobolectricTestRunner::class)
class LoxVaultPluginTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // setup() takes the activity through create, start and resume, so onCreate has registered
        // the plug-in and the bridge's WebView exists before any call.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Posts a call to the "androidBridge" interface and returns the answer sent back to the WebView. */
    private fun call(methodName: String, options: JSONObject = JSONObject()): JSONObject {
        val webView = activity.bridge.webView
        // Casting the registered interface to MessageHandler lets the test post exactly the string
        // the page would send.
        val bridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        bridge.postMessage(
            JSONObject().put("callbackId", "1").put("pluginId", "LoxVault")
                .put("methodName", methodName).put("options", options).toString()
        )
        // Earlier tests' bridges leave their plug-in threads alive too; idling those does no harm.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
        // Plug-in threads are idled first because the plug-in's answer is handed to the main
        // looper, which then evaluates it as script in the WebView.
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(webView).lastEvaluatedJavascript
        // The reply is a script ending in fromNative({...}). Cutting after the first "fromNative("
        // and before the last ")" leaves the object: for instance, x.fromNative({"a":1}) gives
        // {"a":1}.
        return JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
    }

    private fun pods(): Map<String, JSONObject> {
        val pods = call("listPods").getJSONObject("data").getJSONArray("pods")
        // Keying by podId lets each test find its own pods whatever their order or number in the
        // answer.
        return (0 until pods.length()).map { pods.getJSONObject(it) }.associateBy { it.getString("podId") }
    }

    /**
     * Short base64 values are enough here, since these tests only check that registration accepts
     * or refuses the fields.
     */
    private fun pod(podId: String) = JSONObject().put("podId", podId).put("wrappingKey", "d2s=").put("signingSeed", "c2Q=")

    @Test
    fun startsWithLoxVaultThatRejectsRegisterPodWithoutWrappingKey() {
        // wrappingKey is left out, so the call must fail with the Spanish message the JavaScript
        // side receives.
        val answer = call("registerPod", JSONObject().put("podId", "p").put("signingSeed", "c2Q="))
        assertFalse(answer.getBoolean("success"))
        assertEquals(
            "Faltan campos: podId, wrappingKey y signingSeed son obligatorios",
            answer.getJSONObject("error").getString("message")
        )
    }

    @Test
    fun listPodsAnswersEachPodOnceWithItsNameAndNoKeys() {
        call("registerPod", pod("list-a").put("name", "Uno"))
        call("registerPod", pod("list-b"))
        // Registering list-a again replaces it. The answer holds it once with "Uno bis", and
        // list-b, registered without a name, gets "". Comparing the exact JSON text also proves
        // that no key fields are sent.
        call("registerPod", pod("list-a").put("name", "Uno bis"))
        val pods = pods()
        assertEquals("""{"podId":"list-a","name":"Uno bis"}""", pods["list-a"].toString())
        assertEquals("""{"podId":"list-b","name":""}""", pods["list-b"].toString())
    }

    @Test
    fun registerPodTellsTheFilesAppThatTheRootsChanged() {
        assertTrue(call("registerPod", pod("notify")).getBoolean("success"))
        val roots = DocumentsContract.buildRootsUri(LoxPodDocumentsProvider.AUTHORITY)
        // Robolectric records each notifyChange; the roots URI for the provider's authority must
        // be among them.
        assertTrue(shadowOf(activity.contentResolver).notifiedUris.any { it.uri == roots })
    }

    @Test
    fun unregisterPodRemovesThePodAndNeedsAPodId() {
        call("registerPod", pod("gone"))
        assertTrue(call("unregisterPod", JSONObject().put("podId", "gone")).getBoolean("success"))
        assertFalse("gone" in pods())
        // With empty options, unregisterPod answers with the "Falta podId" error instead of
        // succeeding.
        assertEquals("Falta podId", call("unregisterPod").getJSONObject("error").getString("message"))
    }
}
