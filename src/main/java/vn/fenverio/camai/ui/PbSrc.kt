/*
 * Immutable value holder pairing a URL and bearer string with a Seg list.
 */
package vn.fenverio.camai.ui

import vn.fenverio.camai.data.Seg

data class PbSrc(val url: String, val bearer: String, val map: List<Seg>, val from: Long, val tc: Int?)
