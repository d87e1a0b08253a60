/*
 * Data class holding a base URL, IP and version string.
 */
package vn.fenverio.camai.data

data class FoundServer(val baseUrl: String, val ip: String, val version: String)
