package vn.fenverio.camai.data

import java.io.File

/** An event clip the user saved. */
data class SavedClip(
    val clipId: String,
    val eventId: String,
    val label: String,
    val camera: String,
    val startAt: String,
    val severity: String,
    val file: File,
    val sha256: String,
    val bytes: Long,
    val savedAt: Long,
)
