/*
 * An Exception that carries an integer code alongside its message.
 */
package com.amazon.android.apay.upi.exception

class CodedException(
        override val message: String,
        var code: Int
) : Exception(message)
