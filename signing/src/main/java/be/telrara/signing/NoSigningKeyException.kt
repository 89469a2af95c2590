package be.telrara.signing

/** Raised when a token opens but holds no signature key. */
class NoSigningKeyException : IllegalStateException("No signature (non-repudiation) key on this token")
