package be.telrara.signing

/** Thrown when the user cancels PIN entry. */
class PinCancelledException : RuntimeException("PIN entry cancelled")
