package be.telrara.core

/** The preset places of the stamp, each a third of the page's width at its top or bottom. */
enum class StampPosition(val labelKey: String, internal val column: Int, internal val top: Boolean) {
    TOP_LEFT("position.top_left", 0, true),
    TOP_CENTER("position.top_center", 1, true),
    TOP_RIGHT("position.top_right", 2, true),
    BOTTOM_LEFT("position.bottom_left", 0, false),
    BOTTOM_CENTER("position.bottom_center", 1, false),
    BOTTOM_RIGHT("position.bottom_right", 2, false),
}
