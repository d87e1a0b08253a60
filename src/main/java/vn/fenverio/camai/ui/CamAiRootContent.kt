/*
 * Returns a composable content lambda that receives padding values and shows one screen, chosen by
 * the screen field of the current UI state, inside a padded full-size box anchored to the top
 * start.
 */
package vn.fenverio.camai.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The lambda takes the State holder rather than a UiState value and reads it inside, so each
 * recomposition sees the latest state instead of one fixed when the lambda was built.
 */
internal fun CamAiRootContent(vm: AppViewModel, uiState: State<UiState>): @Composable (PaddingValues) -> Unit = { pad: PaddingValues ->
    Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // LOGIN gets only the busy flag and SETTINGS gets no state at all; every other screen gets
        // the whole UiState.
        when (uiState.value.screen) {
            Screen.LOGIN -> LoginScreen(vm, uiState.value.busy)
            Screen.EVENTS -> EventsScreen(vm, uiState.value)
            Screen.DETAIL -> DetailScreen(vm, uiState.value)
            Screen.DOWNLOADS -> DownloadsScreen(vm, uiState.value)
            Screen.SETTINGS -> SettingsScreen(vm)
            Screen.ALL_SITES -> AllSitesScreen(vm, uiState.value)
            Screen.LIVE -> LiveScreen(vm, uiState.value)
            Screen.LIVE_VIEW -> LiveViewScreen(vm, uiState.value)
            Screen.PLAYBACK -> PlaybackScreen(vm, uiState.value)
            Screen.NVR -> NvrScreen(vm, uiState.value)
            Screen.NVR_VIEW -> NvrViewScreen(vm, uiState.value)
        }
    }
}
