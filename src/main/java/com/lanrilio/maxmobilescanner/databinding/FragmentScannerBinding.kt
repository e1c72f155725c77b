/*
 * Inflates the scanner layout and keeps its root with the captured-image view, looked up once so
 * the fragment can show or hide it directly.
 */
package com.lanrilio.maxmobilescanner.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.lanrilio.maxmobilescanner.R

/**
 * View binding for layout/fragment_scanner.
 */
internal class FragmentScannerBinding private constructor(val root: View, val capturedImage: ImageView) {
    companion object {
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attachToParent: Boolean): FragmentScannerBinding {
            val root = inflater.inflate(R.layout.fragment_scanner, container, attachToParent)
            // The !! throws NullPointerException if the inflated layout lacks captured_image.
            return FragmentScannerBinding(root, root.findViewById<ImageView>(R.id.captured_image)!!)
        }
    }
}
