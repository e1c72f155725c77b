/*
 * Encodes with android.util.Base64 DEFAULT flags, which add line breaks to the output.
 */
package com.lanrilio.maxmobilescanner.shared

import android.util.Base64

object JvmBase64Encoder : Base64Encoder {
    override fun encode(src: ByteArray): String {
        return Base64.encodeToString(src, Base64.DEFAULT)
    }
}
