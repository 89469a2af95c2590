package be.telrara.core

/** The range of the stamp's size, as a fraction of its default size. */
object StampScale {
    const val MIN = 0.75f
    const val MAX = 2f

    /** The largest scale at which the stamp fits on [page] within its margins, never below [MIN]. */
    fun maxFor(page: PageSize): Float =
        minOf(
            MAX,
            (page.widthPt - 2 * Placement.MARGIN_PT) / Placement.BASE_WIDTH_PT,
            (page.heightPt - 2 * Placement.MARGIN_PT) / Placement.BASE_HEIGHT_PT,
        ).coerceAtLeast(MIN)
}
