package be.telrara.core

/**
 * Where the stamp lies on a page, in points. As in PDF, [yPt] is counted up from the bottom of
 * the page, so it is the stamp's lower edge.
 */
data class StampRect(
    val pageIndex: Int,
    val xPt: Float,
    val yPt: Float,
    val widthPt: Float,
    val heightPt: Float,
)
