package core

/**
 * Operations the keyless device can perform; [code] is the byte written in the command frame.
 */
enum class Operation(val code: Byte) {
    LOCK(1),
    UNLOCK(2),
    OPEN_STORAGE(3)
}
