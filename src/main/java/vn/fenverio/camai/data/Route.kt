/*
 * Three routes, each paired with a fixed display label.
 */
package vn.fenverio.camai.data

enum class Route(val label: String) { LAN("Trong LAN"), INTERNET("Qua Internet"), OFFLINE("Không có kết nối") }
