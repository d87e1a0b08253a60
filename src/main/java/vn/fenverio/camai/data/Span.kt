package vn.fenverio.camai.data

/** Một quãng thời gian từ t0 đến t1. */
data class Span(val t0: Long, val t1: Long)
