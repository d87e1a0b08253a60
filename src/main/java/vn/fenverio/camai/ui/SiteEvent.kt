package vn.fenverio.camai.ui

import vn.fenverio.camai.data.CamEvent

// Sự kiện kèm tên site và id site.
data class SiteEvent(val siteId: String, val site: String, val ev: CamEvent)
