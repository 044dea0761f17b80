/*
 * Declares an IOException subclass that carries only a message and adds nothing else.
 */
package com.brivirix.hd3.domain.exception

import java.io.IOException

class InvalidUriException(message: String) : IOException(message)
