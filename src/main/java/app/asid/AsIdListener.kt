package app.asid

/** Tells the app, when it listens, that a sign-in has an asId. */
object AsIdListener {
    var listener: (() -> Unit)? = null

    fun onAsIdReceived() {
        listener?.invoke()
    }
}
