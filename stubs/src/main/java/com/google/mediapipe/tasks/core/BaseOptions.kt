/*
 * Stand-in for MediaPipe's task options (com.google.mediapipe:tasks-vision is served by no
 * registry): it keeps the chosen delegate and model asset path and nothing more.
 */
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val delegate: Delegate, val modelAssetPath: String?) {
    class Builder internal constructor() {
        private var delegate = Delegate.CPU
        private var modelAssetPath: String? = null
        fun setDelegate(value: Delegate) = apply { delegate = value }
        fun setModelAssetPath(value: String) = apply { modelAssetPath = value }
        fun build() = BaseOptions(delegate, modelAssetPath)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
