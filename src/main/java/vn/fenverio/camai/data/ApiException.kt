/*
 * IOException carrying the HTTP status code of a failed server reply.
 */
package vn.fenverio.camai.data

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
