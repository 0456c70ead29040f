/*
 * Shows WebView's fullscreen video view over the window's decor view in immersive landscape, and
 * undoes this on hide. Both overrides share state through fields of activity: the shown view, its
 * callback, and the system UI flags saved before going fullscreen.
 */
package app.download

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.lornelor.WA

class FullscreenChromeClient(
    val activity: WA
) : WebChromeClient() {
    override fun getDefaultVideoPoster(): Bitmap? {
        // A 1×1 bitmap filled opaque black serves as the video poster.
        val poster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        Canvas(poster).drawARGB(255, 0, 0, 0)
        return poster
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Only one custom view is shown at a time; a second request is dismissed at once through
        // its own callback.
        if (activity.customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        activity.customView = view
        activity.customViewCallback = callback

        val decorView = activity.window.decorView as FrameLayout
        // Saved before the flags change so that onHideCustomView can restore them.
        activity.originalSystemUiVisibility = decorView.systemUiVisibility
        decorView.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        activity.webView.visibility = View.GONE

        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onHideCustomView() {
        val decorView = activity.window.decorView as FrameLayout
        activity.customView?.let { decorView.removeView(it) }
        activity.customView = null
        activity.webView.visibility = View.VISIBLE

        decorView.systemUiVisibility = activity.originalSystemUiVisibility
        activity.customViewCallback?.onCustomViewHidden()
        activity.customViewCallback = null
        // Orientation goes to unspecified, not to whatever value was set before fullscreen.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
