/*
 * Labels the running Android API level as text; for example, API level 33 gives "Android 33".
 */
package com.lanrilio.maxmobilescanner.shared

import android.os.Build

class Platform {
  val platform: String = "Android ${Build.VERSION.SDK_INT}"
}
