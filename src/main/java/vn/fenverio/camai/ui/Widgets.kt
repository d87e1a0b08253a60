package vn.fenverio.camai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.fenverio.camai.data.Cam
import vn.fenverio.camai.data.Link
import vn.fenverio.camai.data.Route

/** Màu xanh của app (giờ đang phát, thanh bản ghi). */
val green = Color(0xFF3DBB6F)

/** Màu theo mức nghiêm trọng; mức lạ tính như MEDIUM (như Alerts.rank). */
fun sevColor(severity: String): Color = when (severity) {
    "INFO" -> Color(0xFF9E9E9E)
    "LOW" -> Color(0xFF1E88E5)
    "HIGH" -> Color(0xFFF4511E)
    "CRITICAL" -> Color(0xFFB71C1C)
    else -> Color(0xFFFFA000)
}

/** Thanh mỏng: đường tới máy chủ (LAN / Internet / ngoại tuyến + lý do), và danh sách lấy từ bộ nhớ. */
@Composable
fun ConnectionBar(link: Link, fromCache: Boolean) {
    val bg = when (link.route) {
        Route.LAN -> Color(0xFF0E4D2F)
        Route.INTERNET -> Color(0xFF0D47A1)
        Route.OFFLINE -> Color(0xFF8E1B1B)
    }
    var t = "● " + link.route.label
    if (!link.online && link.reason.isNotEmpty()) t += " — " + link.reason
    if (fromCache) t += " · danh sách đã lưu"
    Text(t, Modifier.fillMaxWidth().background(bg).padding(horizontal = 12.dp, vertical = 3.dp),
        color = Color.White, fontSize = 12.sp)
}

@Composable
fun camItemText(c: Cam) {
    Column {
        Text(c.name, fontSize = 14.sp)
        val sub = listOf(c.code, c.zone).filter { it.isNotEmpty() }.joinToString(" · ")
        if (sub.isNotEmpty()) Text(sub, color = Color.Gray, fontSize = 11.sp)
    }
}

@Composable fun prevDayLabel() = Text("◀ Hôm trước")
@Composable fun nextDayLabel() = Text("Hôm sau ▶")
@Composable fun eventActionLabel() = Text("Xem")
@Composable fun zoomOutLabel() = Text("Thu nhỏ")
@Composable fun zoomInLabel() = Text("Phóng to")
@Composable fun fullRangeLabel() = Text("Cả ngày")
