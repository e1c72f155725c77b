/*
 * Every call hands out the same shared JvmBase64Encoder object.
 */
package com.lanrilio.maxmobilescanner.shared

object Base64Factory {
    fun createEncoder(): Base64Encoder {
        return JvmBase64Encoder
    }
}
