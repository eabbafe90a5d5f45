package dialog

/** Texts of a dialog with a title, a message and up to three buttons. */
data class DialogTexts(
    val title: String,
    val message: String,
    val neutralButton: String,
    val positiveButton: String,
    val negativeButton: String
)
