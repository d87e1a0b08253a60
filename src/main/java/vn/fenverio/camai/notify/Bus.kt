package vn.fenverio.camai.notify

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import vn.fenverio.camai.data.CamEvent

/** EventBus phẳng cho sự kiện camera và trạng thái LAN. */
object Bus {
    /**
     * There is no replay. tryEmit drops the event when no subscriber exists or the 32-slot buffer
     * is full.
     */
    private val _events = MutableSharedFlow<CamEvent>(extraBufferCapacity = 32)
    val events: SharedFlow<CamEvent> = _events.asSharedFlow()

    /** LAN đang sống hay không */
    private val _lan = MutableStateFlow(false)
    val lanConnected: StateFlow<Boolean> = _lan.asStateFlow()

    fun emit(e: CamEvent) { _events.tryEmit(e) }
    fun setLan(v: Boolean) { _lan.value = v }
}
