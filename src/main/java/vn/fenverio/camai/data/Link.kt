package vn.fenverio.camai.data

/**
 * Đường đang dùng tới máy chủ; baseUrl null nghĩa là không kết nối được.
 */
data class Link(val route: Route, val baseUrl: String?, val reason: String = "") {
    /**
     * Only baseUrl decides this; reason is not consulted.
     */
    val online get() = baseUrl != null
}
