package com.quaneza.machinery

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/** The parts of Android's host that tests and the launcher play by hand in Robolectric. */
object Host
{
    // The extra keys under which a permission-request intent carries the asked names and the
    // granted or denied results; the activity's result callback reads both from here.
    private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

    /** Answers the pending permission request as the system's dialog does: Allow grants them all, else all are denied. */
    fun answerPermissions(activity: Activity, allow: Boolean)
    {
        // This takes the pending request off the queue, so each call answers exactly one request.
        // With none pending, this fails with a null-pointer exception.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(NAMES)!!
        // Grant only on Allow, so later permission checks match the reported result. A denial
        // revokes nothing granted before.
        if (allow) shadowOf(activity.application).grantPermissions(*names)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(NAMES, names).putExtra(RESULTS, IntArray(names.size) { result }))
    }

    /** Taps a link in MainActivity's WebView: the WebView hands it to its client, as on a device. */
    fun tap(main: MainActivity, url: String): Boolean
    {
        val webView = main.findViewById<WebView>(R.id.webview)
        // True means the client handled the link itself instead of letting the WebView load it.
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    /** Runs the main looper until the API's answer has hidden MainActivity's progress bar (10 s at most). */
    fun awaitAnswer(main: MainActivity)
    {
        val progress = main.findViewById<View>(R.id.progressBar)
        val deadline = System.currentTimeMillis() + 10_000
        while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            // The sleep gives the background API call time to return, and idle() then runs the
            // callbacks it posted. At the deadline this returns without failing, even if the bar
            // still shows.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
