package vn.fenverio.camai.data

/** Bản cập nhật app tự phân phối. `url` != null = tải thẳng từ VPS. */
data class AppUpdate(
    val version: String,
    val versionCode: Int,
    val sha256: String,
    val size: Long,
    val url: String? = null,
) {
    /**
     * Derived only from url; no separate flag is stored.
     */
    val fromVps: Boolean get() = url != null
}
