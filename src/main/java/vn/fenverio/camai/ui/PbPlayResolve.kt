package vn.fenverio.camai.ui

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import vn.fenverio.camai.data.Cam
import vn.fenverio.camai.data.Net

/**
 * Stream one camera. The link and the playlist are fetched fresh every time;
 * without a reachable server the result is an [IOException] failure.
 */
internal class PbPlayResolve(
    private val model: AppViewModel,
    private val cam: Cam,
    private val from: Long,
    private val to: Long,
    private val tc: Int?,
) {
    suspend fun run(scope: CoroutineScope): Result<PbSrc> {
        val l = Net.resolve(model.ctx, model.session)
        val base = l.baseUrl
            ?: return Result.failure(IOException(l.reason.ifEmpty { "Chưa kết nối được máy chủ" }))
        return runCatching {
            val (url, segments) = model.api.playlist(base, cam.id, from, to, tc)
            PbSrc(
                url,
                model.api.bearer(base),
                segments,
                from,
                tc,
            )
        }
    }
}
