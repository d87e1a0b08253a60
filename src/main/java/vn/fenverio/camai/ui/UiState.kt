package vn.fenverio.camai.ui

import vn.fenverio.camai.data.AppUpdate
import vn.fenverio.camai.data.Cam
import vn.fenverio.camai.data.CamEvent
import vn.fenverio.camai.data.FoundServer
import vn.fenverio.camai.data.Link
import vn.fenverio.camai.data.Nvr
import vn.fenverio.camai.data.Route
import vn.fenverio.camai.data.SavedClip
import vn.fenverio.camai.data.Timeline

/**
 * Single immutable snapshot of the whole UI. The defaults are the start state: the LOGIN screen,
 * an OFFLINE link with no address, and empty lists. For the nullable lists (cams, found), null
 * means "not loaded or not scanned yet" and an empty list means "loaded, nothing there", so the
 * two must not be merged. Being a data class, equality compares every field.
 */
data class UiState(
    val screen: Screen = Screen.LOGIN,
    // where the server is reachable + how (OFFLINE until a route is known)
    val link: Link = Link(
        Route.OFFLINE, null
    ),
    val events: List<CamEvent> = emptyList(),
    val fromCache: Boolean = false,
    val loading: Boolean = false,
    val detail: CamEvent? = null,
    val saved: List<SavedClip> = emptyList(),
    // per-clip download progress
    val progress: Map<String, Float> = emptyMap(),
    val message: String? = null,
    val busy: Boolean = false,
    // Bản cập nhật app mới (null = không có)
    val appUpdate: AppUpdate? = null,
    // Tiến độ tải bản mới (null = chưa/không tải)
    val updateProgress: Float? = null,
    // Đang dò mạng (done/tổng)
    val scan: Pair<Int, Int>? = null,
    // Server tìm thấy khi dò mạng (null = chưa dò/chưa tìm thấy)
    val found: List<FoundServer>? = null,
    // Đa-site: danh sách (alias,url) + site đang active + alias đang THÊM site nào
    val sites: List<Pair<String, String>> = emptyList(),
    val activeSite: String = "",
    val addingFrom: String? = null,
    // mọi sự kiện kéo từ TẤT CẢ site
    val allEvents: List<SiteEvent> = emptyList(),
    // Live: danh sách cam (null = chưa tải) + lỗi tải
    val cams: List<Cam>? = null,
    val camsError: String? = null,
    // LIVE toàn-màn đang mở cho cam nào (null = đóng); liveBack là màn MỞ RA player,
    // để nút quay lại của player trở về ĐÚNG chỗ
    val liveCam: Cam? = null,
    val liveBack: Screen = Screen.LIVE,
    // Play: camera phát lại đang mở (null = chưa chọn) + ngày
    val pbCam: Cam? = null,
    val pbDay: Long = 0L,
    // dữ liệu lịch cho cam+ngày đang mở (null = chưa tải / lỗi); pbSrc = nguồn phát
    // đang dùng
    val pbTl: Timeline? = null,
    val pbSrc: PbSrc? = null,
    // đang tra lịch cho cam+ngày đang mở; lỗi tải lịch → pbMsg
    val pbBusy: Boolean = false,
    val pbMsg: String? = null,
    // ĐẦU GHI: thông tin máy + KÊNH đang coi
    val nvr: Nvr? = null,
    val nvrCh: Int = 1,
)
