package vn.fenverio.camai.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Clip đã lưu offline. Lưu mp4 trong internal storage (filesDir) + index JSON. */
object Downloads {
    /** Lưu clip RIÊNG TỪNG web — mỗi web một thư mục, không lẫn. */
    fun dir(ctx: Context, site: String = Sites.active(ctx)): File {
        val base = File(ctx.filesDir, "clips")
        // web mặc định dùng thư mục gốc; web khác thêm thư mục con
        val d = if (site == Sites.MAIN) base else File(base, site)
        d.mkdirs(); return d
    }
    private fun index(ctx: Context, site: String = Sites.active(ctx)) = File(dir(ctx, site), "index.json")

    @Synchronized
    fun list(ctx: Context): List<SavedClip> {
        val f = index(ctx); if (!f.exists()) return emptyList()
        // An unreadable index counts as empty, so the next add overwrites it with only the new
        // clip.
        val arr = runCatching { JSONArray(f.readText()) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull {
            val o = arr.getJSONObject(it); val file = File(dir(ctx), o.getString("clipId") + ".mp4")
            // Entries whose mp4 is gone are skipped; add and delete rebuild the index from this
            // list, so those entries drop out on the next write.
            if (!file.exists()) null else SavedClip(
                o.getString("clipId"), o.getString("eventId"), o.optString("label"),
                o.optString("camera"), o.optString("startAt"), o.optString("severity"),
                file, o.optString("sha256"), file.length(), o.optLong("savedAt"))
        }.sortedByDescending { it.savedAt }
    }

    /**
     * Reads the whole index on every call; a null id gives null.
     */
    fun find(ctx: Context, clipId: String?): SavedClip? =
        if (clipId == null) null else list(ctx).firstOrNull { it.clipId == clipId }

    @Synchronized
    @Throws(JSONException::class)
    fun add(ctx: Context, ev: CamEvent, file: File, sha: String) {
        // Xoá mục trùng clipId cũ trước (tránh index nhiều dòng), rồi thêm mục mới
        val existing = list(ctx).filter { it.clipId != ev.clipId }
        val arr = JSONArray()
        existing.forEach { arr.put(toJson(it)) }
        arr.put(JSONObject()
            .put("clipId", ev.clipId).put("eventId", ev.id).put("label", ev.label)
            .put("camera", ev.camera).put("startAt", ev.startAt).put("severity", ev.severity)
            .put("sha256", sha).put("savedAt", System.currentTimeMillis()))
        // savedAt is the time of this write, which is what list sorts by, newest first.
        index(ctx).writeText(arr.toString())
    }

    @Synchronized
    fun delete(ctx: Context, clipId: String) {
        // If the index write below fails, list still hides the entry because its mp4 is gone.
        File(dir(ctx), "$clipId.mp4").delete()
        val arr = JSONArray()
        list(ctx).filter { it.clipId != clipId }.forEach { arr.put(toJson(it)) }
        index(ctx).writeText(arr.toString())
    }

    /** Xoá TOÀN BỘ clip đã tải của 1 web. */
    @Synchronized
    fun clear(ctx: Context, site: String = Sites.active(ctx)) {
        // Only files are removed, index.json included; for "main", other sites' subfolders
        // survive.
        dir(ctx, site).listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }

    private fun toJson(c: SavedClip) = JSONObject()
        .put("clipId", c.clipId).put("eventId", c.eventId).put("label", c.label)
        .put("camera", c.camera).put("startAt", c.startAt).put("severity", c.severity)
        .put("sha256", c.sha256).put("savedAt", c.savedAt)
}
