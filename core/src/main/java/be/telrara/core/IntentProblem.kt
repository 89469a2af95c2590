package be.telrara.core

/** Why a [SignatureIntent] cannot be signed yet. */
enum class IntentProblem(val messageKey: String) {
    RESERVATIONS_FORBIDDEN("problem.reservations_forbidden"),
    RESERVATION_TYPE_REQUIRED("problem.reservation_type_required"),
}
