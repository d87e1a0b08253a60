/*
 * Groups the bounds t0 and t1 with rec spans, events, act entries and a nullable note.
 */
package vn.fenverio.camai.data

data class Timeline(
    val t0: Long, val t1: Long,
    val rec: List<Span>,
    val events: List<TlEvent>,
    val act: List<TlAct>,
    val note: String?
)
