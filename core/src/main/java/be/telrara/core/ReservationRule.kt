package be.telrara.core

/** Whether a mention takes reservations. */
enum class ReservationRule { FORBIDDEN, REQUIRED }
