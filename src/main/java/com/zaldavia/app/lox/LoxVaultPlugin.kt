/*
 * Exposes pod management to the Capacitor web layer by delegating to LoxVaultStore. Registering or
 * unregistering updates the store first and then notifies the documents provider's roots URI, so
 * the system picker re-reads the roots and sees the change. Listing reads the store and returns
 * only each pod's id and name, so the keys are not sent back.
 */
package com.zaldavia.app.lox

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puente hacia el DocumentsProvider: registra, elimina y lista los contextos
 * de bóveda de los pods en la bóveda interna y avisa al SAF de los cambios.
 */
@CapacitorPlugin(name = "LoxVault")
class LoxVaultPlugin : Plugin() {

    // Authority del DocumentsProvider.
    private val documentsAuthority = "com.zaldavia.app.documents"

    @PluginMethod
    fun registerPod(call: PluginCall) {
        val podId = call.getString("podId")
        // A missing name becomes an empty string and is not rejected, unlike the three required
        // fields.
        val name = call.getString("name") ?: ""
        val wrappingKey = call.getString("wrappingKey")
        val signingSeed = call.getString("signingSeed")

        // isNullOrEmpty rejects both absent and empty values, and the return keeps resolve from
        // running after reject.
        if (podId.isNullOrEmpty() || wrappingKey.isNullOrEmpty() || signingSeed.isNullOrEmpty()) {
            call.reject("Faltan campos: podId, wrappingKey y signingSeed son obligatorios")
            return
        }
        val ctx = context
        LoxVaultStore.registerPod(
            ctx,
            LoxVaultStore.Pod(podId = podId, name = name, wrappingKey = wrappingKey, signingSeed = signingSeed),
        )
        // The notification comes after the store update so that the re-read sees the new pod.
        notifyRootsChanged(ctx)
        call.resolve()
    }

    @PluginMethod
    fun unregisterPod(call: PluginCall) {
        val podId = call.getString("podId")
        if (podId.isNullOrEmpty()) {
            call.reject("Falta podId")
            return
        }
        val ctx = context
        // The store is not checked for the pod first, so an unknown id still notifies and
        // resolves.
        LoxVaultStore.unregisterPod(ctx, podId)
        notifyRootsChanged(ctx)
        call.resolve()
    }

    @PluginMethod
    fun listPods(call: PluginCall) {
        val pods = LoxVaultStore.listPods(context)
        val arr = JSONArray()
        for (p in pods) {
            val obj = JSONObject()
            obj.put("podId", p.podId)
            obj.put("name", p.name)
            arr.put(obj)
        }
        // The result is shaped as {"pods":[{podId,name},...]}, and an empty store gives an empty
        // array.
        val ret = JSObject()
        ret.put("pods", arr)
        call.resolve(ret)
    }

    /** Avisa al SAF para que re-lea las raíces (aparición/desaparición de pods). */
    private fun notifyRootsChanged(ctx: Context) {
        // Any exception is swallowed, so the calling method still resolves even if the
        // notification fails.
        try {
            val uri = DocumentsContract.buildRootsUri(documentsAuthority)
            ctx.contentResolver.notifyChange(uri, null)
        } catch (e: Exception) {
            // Best-effort: los fallos se ignoran.
        }
    }
}
