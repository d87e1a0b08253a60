package vn.fenverio.camai.data

/**
 * Ước tính băng thông cho hệ thống camera, margin 30%.
 * Công thức: (min(view, camera)·người·Mbps/luồng + (nếu ghi cloud) camera·Mbps luồng chính) × 1.3
 */
object Bandwidth {
    /** Bitrate mỗi luồng chính (Mbps) theo codec và megapixel. */
    private val MAIN = mapOf(
        "h264" to mapOf(2 to 4.0, 4 to 6.0, 5 to 8.0, 8 to 12.0),
        "h265" to mapOf(2 to 2.2, 4 to 3.3, 5 to 4.4, 8 to 6.6),
    )
    private val SUB = mapOf("h264" to 0.5, "h265" to 0.35)
    /**
     * Must stay ascending, since plan() takes the first entry that fits and returns null above
     * 1000.
     */
    val PLANS = intArrayOf(20, 30, 50, 100, 150, 200, 300, 500, 1000)

    /**
     * An unknown codec throws on the main path; an unknown megapixel falls back to 3.3.
     */
    fun perStream(mp: Int, codec: String, main: Boolean): Double =
        if (main) (MAIN[codec]!![mp] ?: 3.3) else (SUB[codec] ?: 0.35)

    /**
     * Example: 4 cams, view 2, 3 users, 4MP h265 main, cloud gives (2·3·3.3 + 4·3.3)·1.3 = 42.9,
     * so plan 50.
     */
    fun need(cams: Int, view: Int, users: Int, mp: Int, codec: String, main: Boolean, cloud: Boolean): Double =
        (minOf(view, cams) * users * perStream(mp, codec, main) +
            (if (cloud) cams * perStream(mp, codec, true) else 0.0)) * 1.3

    /** Gói Internet gợi ý (Mbps) nhỏ nhất đủ cho nhu cầu. */
    fun plan(mbps: Double) = PLANS.firstOrNull { it >= mbps }
}
