/*
 * Encodes a ScannerResult as JSON with the default Json settings; Java callers reach it through
 * the ScannerProcessorKt class.
 */
@file:JvmName("ScannerProcessorKt")

package com.lanrilio.maxmobilescanner.shared

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun ScannerResult.toJson(): String = Json.encodeToString(this)
