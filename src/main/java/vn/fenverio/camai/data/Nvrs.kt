/*
 * Stores NVR records as one JSON array string under the key "list" in an encrypted preferences
 * file; list parses it, save rewrites it whole, and upsert and remove read, change and save it.
 */
package vn.fenverio.camai.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray

/** Persistent list of NVRs, stored in EncryptedSharedPreferences. */
object Nvrs {
    private fun prefs(ctx: Context): SharedPreferences {
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx, "camai_nvrs", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun list(ctx: Context): List<Nvr> {
        return try {
            // A missing key reads as "[]", and any parse error gives an empty list, so one bad
            // entry hides all entries.
            val a = JSONArray(prefs(ctx).getString("list", "[]"))
            (0 until a.length()).map { Nvr.from(a.getJSONObject(it)) }
        } catch (_: Throwable) { emptyList() }
    }

    fun save(ctx: Context, l: List<Nvr>) {
        val a = JSONArray(l.map { it.toJson() })
        prefs(ctx).edit().putString("list", a.toString()).apply()
    }

    /**
     * A replaced entry moves to the end: upserting A' into [A, B] gives [B, A'].
     */
    fun upsert(ctx: Context, n: Nvr) =
        save(ctx, list(ctx).filterNot { it.id == n.id } + n)

    fun remove(ctx: Context, id: String) =
        save(ctx, list(ctx).filterNot { it.id == id })
}
