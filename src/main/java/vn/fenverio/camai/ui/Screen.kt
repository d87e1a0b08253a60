/*
 * Lists eleven screen values; MainActivity refreshes on resume only while showing EVENTS.
 */
package vn.fenverio.camai.ui

enum class Screen { LOGIN, EVENTS, DETAIL, DOWNLOADS, SETTINGS, ALL_SITES, LIVE, LIVE_VIEW, PLAYBACK, NVR, NVR_VIEW }
