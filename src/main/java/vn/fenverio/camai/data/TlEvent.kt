/*
 * Value record of an event id, its Long time t, a label and a severity string.
 */
package vn.fenverio.camai.data

data class TlEvent(val id: String, val t: Long, val label: String, val severity: String)
