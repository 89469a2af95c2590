package be.telrara.core

import kotlin.math.abs
import kotlin.math.max

/**
 * The rules that place and size the stamp. Every rectangle returned lies whole on its page, and
 * its scale stays between [StampScale.MIN] and [StampScale.maxFor] the page.
 */
object Placement {
    /** The stamp's size at scale 1, in points. */
    const val BASE_WIDTH_PT = 220f
    const val BASE_HEIGHT_PT = 88f

    /** The distance kept from the page's edges by the preset positions, about 1 cm. */
    const val MARGIN_PT = 28f

    /** The stamp at the bottom right of the page, the usual place of a signature. */
    fun defaultFor(pageIndex: Int, page: PageSize, scale: Float): StampRect =
        atPosition(pageIndex, page, scale, StampPosition.BOTTOM_RIGHT)

    /** The stamp centred where the preview, [width] by [height] pixels, was clicked at [x], [y]. */
    fun fromPreviewClick(
        pageIndex: Int,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        page: PageSize,
        scale: Float,
    ): StampRect {
        val s = clampScale(scale, page)
        val w = BASE_WIDTH_PT * s
        val h = BASE_HEIGHT_PT * s
        // The preview's y grows downwards, the page's upwards.
        val centreX = x / width * page.widthPt
        val centreY = page.heightPt - y / height * page.heightPt
        return fit(pageIndex, page, centreX - w / 2, centreY - h / 2, w, h)
    }

    /** One keyboard step, in points. */
    fun keyStepPt(large: Boolean): Float = if (large) 36f else 4f

    fun moved(rect: StampRect, page: PageSize, dxPt: Float, dyPt: Float): StampRect =
        fit(rect.pageIndex, page, rect.xPt + dxPt, rect.yPt + dyPt, rect.widthPt, rect.heightPt)

    fun atPosition(pageIndex: Int, page: PageSize, scale: Float, position: StampPosition): StampRect {
        val s = clampScale(scale, page)
        val w = BASE_WIDTH_PT * s
        val h = BASE_HEIGHT_PT * s
        val x = MARGIN_PT + position.column * (page.widthPt - w - 2 * MARGIN_PT) / 2
        val y = if (position.top) page.heightPt - h - MARGIN_PT else MARGIN_PT
        return fit(pageIndex, page, x, y, w, h)
    }

    /** The preset position nearest to the stamp, at its own scale. */
    fun zoneOf(rect: StampRect, page: PageSize): StampPosition = StampPosition.entries.minBy {
        val preset = atPosition(rect.pageIndex, page, scaleOf(rect), it)
        abs(preset.xPt - rect.xPt) + abs(preset.yPt - rect.yPt)
    }

    fun scaleOf(rect: StampRect): Float = rect.widthPt / BASE_WIDTH_PT

    /** The stamp at another scale, around the same centre. */
    fun resized(rect: StampRect, page: PageSize, scale: Float): StampRect {
        val s = clampScale(scale, page)
        val w = BASE_WIDTH_PT * s
        val h = BASE_HEIGHT_PT * s
        return fit(rect.pageIndex, page, rect.xPt + (rect.widthPt - w) / 2, rect.yPt + (rect.heightPt - h) / 2, w, h)
    }

    /**
     * The stamp with its lower right corner dragged to [x], [y] of a preview [width] by [height]
     * pixels. The upper left corner stays, and the stamp keeps its proportions.
     */
    fun resizedByCorner(rect: StampRect, page: PageSize, width: Float, height: Float, x: Float, y: Float): StampRect {
        val top = rect.yPt + rect.heightPt
        val wanted = max(
            (x / width * page.widthPt - rect.xPt) / BASE_WIDTH_PT,
            (top - (page.heightPt - y / height * page.heightPt)) / BASE_HEIGHT_PT,
        )
        val s = clampScale(wanted, page)
        val w = BASE_WIDTH_PT * s
        val h = BASE_HEIGHT_PT * s
        return fit(rect.pageIndex, page, rect.xPt, top - h, w, h)
    }

    /** The distance from the top of the page to the stamp's upper edge. */
    fun topOffsetPt(rect: StampRect, page: PageSize): Float = page.heightPt - rect.yPt - rect.heightPt

    private fun clampScale(scale: Float, page: PageSize): Float = scale.coerceIn(StampScale.MIN, StampScale.maxFor(page))

    private fun fit(pageIndex: Int, page: PageSize, x: Float, y: Float, w: Float, h: Float) = StampRect(
        pageIndex,
        x.coerceIn(0f, max(0f, page.widthPt - w)),
        y.coerceIn(0f, max(0f, page.heightPt - h)),
        w,
        h,
    )
}
