/*
 * Supplies the AndroidMlKitUtils singleton as the MlKitUtils implementation, so every call returns
 * that same instance.
 */
package com.lanrilio.maxmobilescanner.shared

object MlKitUtilsFactory {
  fun create(): MlKitUtils {
    return AndroidMlKitUtils
  }
}
