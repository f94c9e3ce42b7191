package app.loadprogress

/** Shows the load progress to the user. */
interface ProgressPresenter {
    fun show(text: String)
    fun updateText(text: String)
    fun dismiss()
    fun close()
    fun cancel()
    fun onDestroy()
}
