package model

/** A side of a document; description() is the key of its picture in a capture result. */
enum class DocumentSide {
    FRONT, BACK;

    fun description() = name.lowercase()
}
