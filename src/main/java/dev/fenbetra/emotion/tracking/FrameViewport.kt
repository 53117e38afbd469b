/*
 * Fits an image inside a view at one uniform scale, centred on both axes, and turns normalized
 * image points into view coordinates. fit builds the rectangle from the image and view sizes, and
 * map then places points in it.
 */
package dev.fenbetra.emotion.tracking

/**
 * Mapeia coordenadas normalizadas da imagem para a área de exibição,
 * preservando a proporção da imagem e centralizando-a na área visível.
 */
data class FrameViewport(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    /**
     * Expects x and y in 0..1 and carries the confidence through unchanged.
     */
    fun map(point: Point): Point = Point(
        left + point.x * width,
        top + point.y * height,
        point.confidence,
    )

    companion object {
        fun fit(
            imageWidth: Int,
            imageHeight: Int,
            viewWidth: Float,
            viewHeight: Float,
        ): FrameViewport {
            // Takes the smaller ratio so the whole image fits. For a 640x480 image in a 1080x1920
            // view, scale is min(1.6875, 4) = 1.6875, giving 1080x810 at left 0 and top 555. A
            // zero size is raised to 1 to avoid dividing by zero.
            val scale = minOf(
                viewWidth / imageWidth.coerceAtLeast(1),
                viewHeight / imageHeight.coerceAtLeast(1),
            )
            val width = imageWidth * scale
            val height = imageHeight * scale
            return FrameViewport(
                left = (viewWidth - width) / 2f,
                top = (viewHeight - height) / 2f,
                width = width,
                height = height,
            )
        }
    }
}
