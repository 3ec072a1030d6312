package za.obsatro.atvremote

import java.io.IOException

/** Thrown when authentication with the Apple TV fails. */
class AuthException(message: String) : IOException(message)
