/*
 * Stand-in for MediaPipe's result containers (com.google.mediapipe:tasks-vision is served by no
 * registry): a normalized landmark and a classification category.
 */
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark(
    private val x: Float,
    private val y: Float,
    private val z: Float,
    private val visibility: Float? = null,
    private val presence: Float? = null,
) {
    fun x() = x
    fun y() = y
    fun z() = z
    fun visibility(): Optional<Float> = Optional.ofNullable(visibility)
    fun presence(): Optional<Float> = Optional.ofNullable(presence)
}

class Category(private val score: Float, private val categoryName: String) {
    fun score() = score
    fun categoryName() = categoryName
}
