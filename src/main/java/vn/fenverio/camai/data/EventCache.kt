/*
 * Stores each site's events as a JSON array of their raw values in its own file under filesDir,
 * capped at 100 entries. save and load swallow read and write failures, so load gives an empty
 * list on a missing or broken file. upsert reloads, drops any entry with the same id, re-sorts and
 * saves.
 */
package vn.fenverio.camai.data

import android.content.Context
import java.io.File
import org.json.JSONArray

/** Cache danh sách sự kiện RIÊNG TỪNG web. */
object EventCache {
    private fun f(ctx: Context, site: String) =
        File(ctx.filesDir, if (site == Sites.MAIN) "events_cache.json" else "events_cache_$site.json")

    fun save(ctx: Context, events: List<CamEvent>, site: String = Sites.active(ctx)) {
        // take(100) keeps the first 100 in the order given.
        val arr = JSONArray(); events.take(100).forEach { arr.put(it.raw) }
        runCatching { f(ctx, site).writeText(arr.toString()) }
    }

    fun load(ctx: Context, site: String = Sites.active(ctx)): List<CamEvent> = runCatching {
        val arr = JSONArray(f(ctx, site).readText())
        (0 until arr.length()).map { CamEvent.from(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    @Synchronized
    fun upsert(ctx: Context, ev: CamEvent, site: String = Sites.active(ctx)) {
        val list = load(ctx, site).filter { it.id != ev.id }.toMutableList()
        // Sorting by startAt descending makes save drop the lowest startAt values.
        list.add(0, ev); save(ctx, list.sortedByDescending { it.startAt }, site)
    }

    fun clear(ctx: Context, site: String = Sites.active(ctx)) { f(ctx, site).delete() }
}
