/*
 * Shares a saved clip file through the system chooser as a video/mp4 attachment, with a text line
 * built from the clip's fields.
 */
package vn.fenverio.camai.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider

import vn.fenverio.camai.data.SavedClip
import vn.fenverio.camai.notify.Alerts

internal class ShareClipAction(
    private val ctx: Context,
    private val clip: SavedClip,
) : () -> Unit {
    override fun invoke() {
        // The authority must match a FileProvider declared for the app, and getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(ctx, "vn.fenverio.camai.files", clip.file)
        // The read-grant flag lets the receiving app open the content URI; the text carries the
        // label, camera, formatted start time and SHA-256 string.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("video/mp4")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(
                        Intent.EXTRA_TEXT,
                        "Clip CamAI — ${clip.label}, camera ${clip.camera}, ${Alerts.fmtTime(clip.startAt)}. SHA-256: ${clip.sha256}",
                    )
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Gửi clip",
            ),
        )
    }
}
