/*
 * Camera as read by Api.cameras; monitoring defaults to true.
 */
package vn.fenverio.camai.data

data class Cam(
    val id: String,
    val code: String,
    val name: String,
    val zone: String,
    val health: String,
    val monitoring: Boolean,
)
