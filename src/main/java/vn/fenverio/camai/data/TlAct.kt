/*
 * Value record pairing a kind string with Long bounds t0 and t1.
 */
package vn.fenverio.camai.data

data class TlAct(val kind: String, val t0: Long, val t1: Long)
