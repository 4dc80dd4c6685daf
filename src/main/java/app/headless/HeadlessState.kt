package app.headless

/** The transaction that the current headless sign-in started, if any. */
object HeadlessState {
    @Volatile
    var requestId: String? = null

    fun clear() {
        requestId = null
    }
}
