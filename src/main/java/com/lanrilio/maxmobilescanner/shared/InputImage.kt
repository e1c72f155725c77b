/*
 * Marker type for platform images; text recognition casts it to AndroidInputImage.
 */
package com.lanrilio.maxmobilescanner.shared

interface InputImage
