package vn.fenverio.camai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import vn.fenverio.camai.data.Bandwidth

class BandwidthTest {
    @Test fun needAndPlan() {
        // 4 cams, 2 viewed by 3 users, 4 MP H.265 main streams, cloud recording: (2·3·3.3 + 4·3.3)·1.3
        val need = Bandwidth.need(4, 2, 3, 4, "h265", true, true)
        assertEquals(42.9, need, 1e-9)
        assertEquals(50, Bandwidth.plan(need))
        assertEquals(Bandwidth.need(2, 2, 1, 2, "h264", false, false), Bandwidth.need(2, 9, 1, 2, "h264", false, false), 0.0)
        assertNull(Bandwidth.plan(1000.5))
    }
}
