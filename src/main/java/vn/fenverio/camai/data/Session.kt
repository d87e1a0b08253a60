package vn.fenverio.camai.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty

/**
 * Phiên đăng nhập, lưu mã hoá trên máy (EncryptedSharedPreferences).
 *
 * Mỗi ĐIỂM (site) một phiên riêng, lưu trong kho riêng. “main” dùng kho
 * camai_session; các điểm khác dùng camai_site_<id>.
 *
 * Mở kho mã hoá hỏng → xoá KHO ĐÚNG phiên đó rồi dựng lại (xem [open]).
 */
class Session private constructor(
    private val prefs: SharedPreferences,
    val siteId: String = Sites.MAIN,
) {

    var lanUrl: String by Str("lan_url")
    var publicUrl: String by Str("public_url")
    var dirId: String by Str("dir_id")
    var dirBase: String by Str("dir_base")
    var dirUrl: String by Str("dir_url")
    var username: String by Str("username")
    var siteName: String by Str("site_name")
    var siteCode: String by Str("site_code")
    var serverVersion: String by Str("server_version")
    var deviceId: String by Str("device_id")
    var deviceSecret: String by Str("device_secret")
    var token: String by Str("token")
    var tokenExpiresAt: Long
        get() = prefs.getLong("token_exp", 0)
        set(v) = prefs.edit().putLong("token_exp", v).apply()

    var permissions: Set<String>
        get() = prefs.getStringSet("perms", emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet("perms", v).apply()

    var pushToken: String by Str("push_token")
    /** Mức nghiêm trọng tối thiểu (mặc định MEDIUM). */
    var minSeverity: String
        get() = prefs.getString("min_sev", "MEDIUM") ?: "MEDIUM"
        set(v) = prefs.edit().putString("min_sev", v).apply()

    /** Dịch vụ LAN; mặc định BẬT. */
    var lanService: Boolean
        get() = prefs.getBoolean("lan_service", true)
        set(v) = prefs.edit().putBoolean("lan_service", v).apply()

    /** Mã cài đặt riêng của máy, cấp 1 lần, giữ mãi. */
    val installId: String
        get() = prefs.getString("install_id", null) ?: run {
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("install_id", id).apply()
            id
        }

    /**
     * The token is not checked: device credentials plus at least one URL count as logged in.
     */
    val loggedIn: Boolean
        get() = deviceId.isNotEmpty() && deviceSecret.isNotEmpty() &&
            (lanUrl.isNotEmpty() || publicUrl.isNotEmpty() || dirId.isNotEmpty())

    fun can(perm: String) = perm in permissions

    val canDownload get() = can("clip.download")

    val canPlayback get() = can("playback.view")

    /** Đăng xuất — giữ lại mã cài đặt & liên kết. */
    fun clearUser() {
        // Only string-valued keys belong here, because they are read back with getString; keys
        // that were absent stay absent.
        val keep = listOf("install_id", "lan_url", "public_url", "dir_id", "dir_base",
                          "dir_url", "site_name", "site_code", "server_version",
                          "push_token", "min_sev")
            .associateWith { prefs.getString(it, null) }
        // Read before clearing, since a cleared store would report the default true.
        val wasLan = lanService // giữ lựa chọn bật/tắt qua lần đăng nhập
        // Within one editor clear() is applied before the puts, whatever the call order, so the
        // kept values survive.
        prefs.edit().clear().apply {
            keep.forEach { (k, v) -> if (v != null) putString(k, v) }
            putBoolean("lan_service", wasLan)
        }.apply()
    }

    fun clear() {
        // Reading installId creates one if missing, so clear() always leaves an install_id behind.
        val keep = installId
        prefs.edit().clear().putString("install_id", keep).apply()
    }

    /**
     * A missing key reads as an empty string, so empty means unset; writing an empty string stores
     * it rather than removing the key.
     */
    private inner class Str(private val key: String) {
        operator fun getValue(thisRef: Any?, property: KProperty<*>): String =
            prefs.getString(key, "") ?: ""
        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            prefs.edit().putString(key, value).apply()
        }
    }

    companion object {
        /**
         * One Session per site id for the life of the process; forget() must drop an entry once
         * its file is deleted, or later calls keep the old store.
         */
        private val cache = ConcurrentHashMap<String, Session>()

        /** Phiên của ĐIỂM ĐANG CHỌN. */
        fun get(ctx: Context): Session = of(ctx, Sites.active(ctx))

        /** Phiên của MỘT điểm cụ thể. */
        fun of(ctx: Context, id: String): Session =
            cache.getOrPut(id) { Session(open(ctx.applicationContext, fileOf(id)), id) }

        fun fileOf(id: String) =
            if (id == Sites.MAIN) "camai_session" else "camai_site_$id"

        /** Quên phiên đã nhớ của một điểm vừa xoá. */
        fun forget(id: String) { cache.remove(id) }

        /** Kho hỏng → xoá KHO ĐÚNG phiên này rồi dựng lại (mất đăng nhập). */
        private fun open(ctx: Context, file: String): SharedPreferences =
            try {
                val key = MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    ctx, file, key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                // Wiping the file lets the retry start from an empty store, so every value of this
                // site is lost, install_id included. If the retry also fails, the exception
                // reaches the caller.
                ctx.deleteSharedPreferences(file)
                val key = MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    ctx, file, key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }
    }
}
