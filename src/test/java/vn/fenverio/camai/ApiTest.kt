package vn.fenverio.camai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.fenverio.camai.data.Api
import vn.fenverio.camai.data.ApiException
import vn.fenverio.camai.data.Session

class ApiTest : AppTest() {
    @Test fun expiredTokenIsRenewedWithTheDeviceCredentials() {
        login()
        val s = Session.get(ctx)
        val old = s.token
        s.tokenExpiresAt = System.currentTimeMillis() - 1
        assertEquals(6, Api(ctx, s).events(stub.url).size)
        assertNotEquals(old, s.token)
        assertTrue(s.tokenExpiresAt > System.currentTimeMillis())
    }

    @Test fun errorAnswerThrowsWithTheServerMessage() {
        login()
        val e = try { Api(ctx, Session.get(ctx)).event(stub.url, "nope"); null } catch (e: ApiException) { e }!!
        assertEquals(404, e.code)
        assertTrue(e.message!!.isNotBlank() && !e.message!!.startsWith("Máy chủ trả lỗi"))
    }
}
