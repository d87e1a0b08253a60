package vn.fenverio.camai.ui

import vn.fenverio.camai.data.Net

/**
 * Finds and reaches the server, then logs in and registers the device. When logging in by
 * business [code], the directory it was found through is stored in the session on success.
 * Returns an error message, or null on success.
 */
class LoginError(
    /** Business code to look the server up by, or null to use [base0]. */
    private val code: String?,
    /** Base URL used when [code] is null. */
    private val base0: String,
    /** Whether the base is a public domain rather than a LAN address; also phrases the error. */
    private val viaDomain: Boolean,
    private val model: AppViewModel,
    private val user: String,
    private val pw: String,
) {
    suspend fun call(): String? {
        val base = if (code != null) {
            // A failed lookup returns early, before any reachability check.
            Net.lookup(code)
                ?: return "Không tìm thấy máy chủ mã $code trên directory.example — kiểm tra mã, hoặc máy chủ chưa bật “Xem qua Internet khi khác mạng” / đang mất mạng."
        } else base0
        // Checked before logging in, so an unreachable host gets a hint rather than a raw
        // exception.
        if (!Net.reachable(base)) {
            return if (viaDomain) "Không tới được $base. Kiểm tra điện thoại có Internet, tên miền đúng và máy chủ của đơn vị đã mở truy cập từ Internet."
                   else "Không tới được máy chủ $base. Kiểm tra điện thoại đang ở cùng Wi-Fi với máy chủ và máy chủ đã mở truy cập LAN — hoặc bấm «Tìm máy chủ trong LAN»."
        }
        // Session fields change only after loginAndRegister succeeds. The user name is trimmed,
        // but the password is sent as typed. Errors without a message fall back to toString.
        return runCatching {
            model.api.loginAndRegister(base, user.trim(), pw, viaDomain)
            // Logged in by business code: remember the directory entry it resolved to.
            if (code != null) { model.session.publicUrl = ""; model.session.dirId = code; model.session.dirUrl = base }
        }.exceptionOrNull()?.let { it.message ?: it.toString() }
    }
}
