/*
 * Carries a numeric code, either an HTTP status or the envelope's nonzero code, with the message.
 */
package com.cymedor.android

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
