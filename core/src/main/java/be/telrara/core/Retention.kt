package be.telrara.core

/** How long a published seal stays in the public registry. */
object Retention {
    /** The periods offered, in months. */
    val MONTHS = listOf(6, 12, 24, 36)

    fun isValid(months: Int): Boolean = months in MONTHS
}
