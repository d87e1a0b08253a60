package vn.fenverio.camai.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Sổ các ĐIỂM (site) đã lưu: mỗi điểm một phiên đăng nhập (kho mã hoá riêng),
 * đăng nhập độc lập; một điểm được chọn là điểm đang hiện.
 */
object Sites {
    /** id của điểm mặc định (kho camai_session). */
    const val MAIN = "main"
    private const val KEY_IDS = "ids"
    private const val KEY_ACTIVE = "active"

    private fun meta(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("camai_sites", Context.MODE_PRIVATE)

    /** Các điểm đã lưu (≥1). Sổ trống → main. */
    fun ids(ctx: Context): List<String> {
        val raw = meta(ctx).getString(KEY_IDS, null)
        // Empty pieces, e.g. from a trailing comma, are dropped; an empty or missing list yields
        // [main].
        val parsed = raw?.split(',')?.filter { it.isNotEmpty() }
        if (!parsed.isNullOrEmpty()) return parsed
        return listOf(MAIN)
    }

    /** Điểm đang hiện; điểm đã chọn không còn trong sổ → điểm đầu tiên. */
    fun active(ctx: Context): String {
        val a = meta(ctx).getString(KEY_ACTIVE, null)
        if (a != null && a in ids(ctx)) return a
        return ids(ctx).first()
    }

    fun setActive(ctx: Context, id: String) {
        // An id not in the list is ignored without error.
        if (id in ids(ctx)) meta(ctx).edit().putString(KEY_ACTIVE, id).apply()
    }

    /** Các điểm ĐÃ ĐĂNG NHẬP. */
    fun loggedIn(ctx: Context): List<Session> =
        ids(ctx).map { Session.of(ctx, it) }.filter { it.loggedIn }

    /** Thêm một điểm mới và chọn nó. Trả id điểm mới. */
    fun add(ctx: Context): String {
        // The base-36 millisecond time holds no comma, which the comma-joined list needs; e.g.
        // 1000 ms gives "srs".
        val id = "s" + java.lang.Long.toString(System.currentTimeMillis(), 36)
        meta(ctx).edit()
            .putString(KEY_IDS, (ids(ctx) + id).joinToString(","))
            .putString(KEY_ACTIVE, id).apply()
        return id
    }

    /** Xoá một điểm: xoá phiên và dữ liệu của nó, chọn điểm kế tiếp. */
    fun remove(ctx: Context, id: String): String {
        Session.of(ctx, id).clear()
        Downloads.clear(ctx, id)
        EventCache.clear(ctx, id)
        // The next active site is a logged-in one if any, then the first remaining, then main.
        val rest = ids(ctx).filterNot { it == id }
        // Chọn ô ĐANG ĐĂNG NHẬP kế tiếp, không rơi thẳng vào ô rỗng đầu danh sách.
        val next = rest.firstOrNull { Session.of(ctx, it).loggedIn } ?: rest.firstOrNull()
            ?: MAIN
        // The stored list is never left empty: removing the last site writes main back.
        meta(ctx).edit()
            .putString(KEY_IDS, (rest.ifEmpty { listOf(MAIN) }).joinToString(","))
            .putString(KEY_ACTIVE, next).apply()
        // Main's store is only cleared, never deleted, because main comes back whenever the list
        // is empty.
        if (id != MAIN) ctx.deleteSharedPreferences(Session.fileOf(id))
        Session.forget(id) // kho đã bỏ → bỏ phiên đã nhớ theo
        return next
    }

    /** Tên chữ của một điểm để hiển thị. */
    fun label(s: Session): String =
        s.siteName.ifEmpty { (s.lanUrl.ifEmpty { s.publicUrl }).substringAfter("://") }
            .ifEmpty { "Điểm mới" }
}
