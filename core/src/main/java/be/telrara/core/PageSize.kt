package be.telrara.core

/** The size of a PDF page, in points. */
data class PageSize(val widthPt: Float, val heightPt: Float)
