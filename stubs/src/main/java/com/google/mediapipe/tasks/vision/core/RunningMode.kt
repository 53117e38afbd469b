/* Stand-in for MediaPipe's running modes (com.google.mediapipe:tasks-vision is served by no registry). */
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
