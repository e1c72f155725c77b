/*
 * Turns a byte array into its Base64 text form.
 */
package com.lanrilio.maxmobilescanner.shared

interface Base64Encoder {
    fun encode(src: ByteArray): String
}
