/*
 * Event record built from the server's event JSON, which is kept whole in raw. from reads eventId
 * with getString, so a missing id throws, while other fields fall back to defaults and the clip
 * and snapshot fields become null when missing or empty.
 */
package vn.fenverio.camai.data

import org.json.JSONObject

data class CamEvent(
    val id: String,          // eventId
    val label: String,
    val severity: String,
    val status: String,
    val camera: String,
    val startAt: String,
    val clipId: String?,
    val clipStatus: String?,
    val snapshotUrl: String?,
    val raw: JSONObject,
) {
    /**
     * True only when a clip id exists and the status is COMPLETE or PARTIAL; a null or other
     * status gives false.
     */
    val clipReady: Boolean get() = clipId != null && (clipStatus == "COMPLETE" || clipStatus == "PARTIAL")

    companion object {
        fun from(o: JSONObject) = CamEvent(
            id = o.getString("eventId"),
            label = o.optString("labelVi", "Cảnh báo"),
            severity = o.optString("severity", "MEDIUM"),
            status = o.optString("status", "NEW"),
            camera = o.optString("cameraCode", ""),
            startAt = o.optString("startAt", ""),
            clipId = o.optStringOrNull("clipId"),
            clipStatus = o.optStringOrNull("clipStatus"),
            snapshotUrl = o.optStringOrNull("snapshotUrl"),
            raw = o,
        )
    }
}
