/*
 * Full-screen, non-cancelable dialog that shows the splash layout with an image, a text line and a
 * progress area. The constructor inflates the layout before tuning the window and image, because
 * the view lookups only find views after setContentView. The window draws edge to edge behind
 * transparent bars, and onCreate makes up for it by pushing the progress area above the bottom
 * insets. Callers change the text through setSplashText.
 */
package splash

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.evridex.personal_safety.R

class SplashScreenDialog(mainActivity: Activity) :
    Dialog(mainActivity, R.style.SplashscreenDialogStyle) {

    init {
        // The back key cannot cancel it, so it goes away only through dismiss.
        setCancelable(false)
        setContentView(R.layout.progress_splash)
        setupWindow()
        adjustSplashImage()
    }

    private fun adjustSplashImage() {
        // Only on API 30 (R) and lower is the image width fixed at 240 dp, converted to pixels
        // with dpToPx; newer versions keep the layout's width.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) return
        this.getSplashImageView().also {
            val lp = it.layoutParams as MarginLayoutParams
            lp.width = 240.dpToPx.toInt()
            it.layoutParams = lp
        }
    }

    private fun setupWindow() {
        window?.let {
            setupSystemBars(it)
        }
    }

    private fun setupSystemBars(window: Window) {
        // Draw edge-to-edge behind transparent status and navigation bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getRootView().let { root ->
            ViewCompat.setOnApplyWindowInsetsListener(root) { view: View, windowInsets: WindowInsetsCompat ->
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout())
                // Since content draws under the navigation bar, the bottom margin takes the bar
                // and cutout inset; for example, a 48 px navigation bar gives a 48 px margin.
                this.getProgressContainer().also {
                    val lp = it.layoutParams as MarginLayoutParams
                    lp.bottomMargin = insets.bottom
                    it.layoutParams = lp
                }
                // Returning the insets unchanged lets child views still receive them.
                windowInsets
            }
        }
    }

    /**
     * Each lookup uses !!, so a layout without the matching id throws NullPointerException at the
     * call.
     */
    private fun getSplashImageView(): ImageView = findViewById<ImageView>(R.id.splash_imageView)!!
    private fun getSplashTextView(): TextView = findViewById<TextView>(R.id.splash_textView)!!
    private fun getProgressContainer(): ViewGroup = findViewById<ViewGroup>(R.id.splash_progressContainer)!!
    private fun getRootView(): ViewGroup = findViewById<ViewGroup>(R.id.splash_root)!!
    fun setSplashText(text: String) {
        getSplashTextView().text = text
    }
}
