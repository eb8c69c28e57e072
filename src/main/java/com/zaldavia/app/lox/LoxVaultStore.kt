package com.zaldavia.app.lox

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypted-at-rest (EncryptedSharedPreferences with an AES256-GCM master key) registry of
 * Pods. Each Pod is stored as an independent JSON value, and the set of known Pod ids is
 * kept as a JSON array under [KEY_POD_IDS].
 */
object LoxVaultStore {

    data class Pod(
        val podId: String,
        val name: String,
        val wrappingKey: String,
        val signingSeed: String,
    )

    private const val PREFS_NAME = "lox_vault_secure"
    private const val KEY_POD_IDS = "pod_ids"

    /**
     * Volatile so a thread skipping the lock sees a fully built instance; the second null check
     * inside the lock keeps it from being built twice.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences =
        prefs ?: synchronized(this) {
            prefs ?: run {
                // The application context is used so the cached instance never holds an Activity.
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                ).also { prefs = it }
            }
        }

    /**
     * The prefix keeps Pod entries apart from KEY_POD_IDS; an id of "pod_ids" is stored under
     * "pod:pod_ids".
     */
    private fun podKey(podId: String) = "pod:$podId"

    /** Inserts (or replaces) [pod] in the registry. */
    fun registerPod(context: Context, pod: Pod) {
        val json = JSONObject().apply {
            put("podId", pod.podId)
            put("name", pod.name)
            put("wrappingKey", pod.wrappingKey)
            put("signingSeed", pod.signingSeed)
        }
        // A set, so registering the same id again leaves one entry in the list.
        val ids = podIds(context).toMutableSet().apply { add(pod.podId) }
        // Both keys go in one edit; apply() makes them visible in memory at once and writes to
        // disk later.
        prefs(context).edit()
            .putString(podKey(pod.podId), json.toString())
            .putString(KEY_POD_IDS, JSONArray(ids.toList()).toString())
            .apply()
    }

    /** Removes the Pod with id [podId] from the registry entirely. */
    fun unregisterPod(context: Context, podId: String) {
        val ids = podIds(context).toMutableSet().apply { remove(podId) }
        prefs(context).edit()
            .remove(podKey(podId))
            .putString(KEY_POD_IDS, JSONArray(ids.toList()).toString())
            .apply()
    }

    private fun podIds(context: Context): Set<String> {
        val raw = prefs(context).getString(KEY_POD_IDS, null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (e: Exception) {
            // An unreadable id list yields no Pods, though their entries stay stored.
            emptySet()
        }
    }

    /** Returns the Pod with id [podId], or `null` if it is missing or unreadable. */
    fun getPod(context: Context, podId: String): Pod? {
        val raw = prefs(context).getString(podKey(podId), null) ?: return null
        return parse(raw)
    }

    /** Returns every registered Pod. */
    fun listPods(context: Context): List<Pod> =
        podIds(context).mapNotNull { getPod(context, it) }

    private fun parse(raw: String): Pod? {
        return try {
            val o = JSONObject(raw)
            // Only name may be missing, defaulting to ""; any other missing field makes the whole
            // Pod null.
            Pod(
                podId = o.getString("podId"),
                name = o.optString("name", ""),
                wrappingKey = o.getString("wrappingKey"),
                signingSeed = o.getString("signingSeed"),
            )
        } catch (e: Exception) {
            null
        }
    }
}
