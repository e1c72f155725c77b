/*
 * Inflates the image-captor layout and keeps its root and its preview view, looked up once at
 * inflation so callers reach the view without searching again.
 */
package com.lanrilio.maxmobilescanner.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import com.lanrilio.maxmobilescanner.R

/**
 * View binding for layout/fragment_image_captor.
 */
internal class FragmentImageCaptorBinding private constructor(val root: View, val previewView: PreviewView) {
    companion object {
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attachToParent: Boolean): FragmentImageCaptorBinding {
            val root = inflater.inflate(R.layout.fragment_image_captor, container, attachToParent)
            // The !! throws NullPointerException if the inflated layout has no preview_view.
            return FragmentImageCaptorBinding(root, root.findViewById<PreviewView>(R.id.preview_view)!!)
        }
    }
}
