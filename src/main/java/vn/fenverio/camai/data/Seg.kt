/*
 * Immutable holder of two Doubles and one Long.
 */
package vn.fenverio.camai.data

data class Seg(val pos: Double, val pdt: Long, val dur: Double)
