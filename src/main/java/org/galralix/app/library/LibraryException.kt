/*
 * Closed set of library failures, each with a fixed message that appends the status code, schema
 * number or asset id where one applies.
 */
package org.galralix.app.library

sealed class LibraryException(message: String) : Exception(message) {
    class Unauthorized : LibraryException("unauthorized")
    class Offline : LibraryException("offline")
    class Server(code: Int) : LibraryException("server $code")
    class UnsupportedSchema(schema: Int) : LibraryException("unsupported schema $schema")
    class IdentityMismatch : LibraryException("identity mismatch")
    class IncompleteAsset(id: String) : LibraryException("incomplete asset $id")
    class SessionChanged : LibraryException("session changed")
}
