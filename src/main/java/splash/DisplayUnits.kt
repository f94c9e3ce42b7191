package splash

import android.content.res.Resources

/** This many density-independent pixels in pixels of the screen. */
val Int.dpToPx: Float
    get() = this * Resources.getSystem().displayMetrics.density
