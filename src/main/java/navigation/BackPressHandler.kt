package navigation

/** A screen that handles the back press itself; true when it has been handled. */
interface BackPressHandler {
    fun onBackPressed(): Boolean
}
