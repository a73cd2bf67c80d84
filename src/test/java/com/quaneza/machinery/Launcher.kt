/*
 * Drives the splash screen and the ERP screen in Robolectric as a user would, and prints each
 * screen, the URL the WebView loaded and every download each tapped link enqueued to standard
 * output. Control passes in order: the main looper's clock is advanced so the splash's delayed
 * start runs, any pending permission request is answered with Allow through Host, and the intent
 * the splash started is used to build MainActivity. Each link from the "links" system property is
 * then tapped and awaited, and the DownloadManager shadow's request count before and after the tap
 * shows what that tap enqueued.
 */
package com.quaneza.machinery

import android.app.DownloadManager
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start, not a test (surefire's default run leaves it out): plays Android's part for the launcher activity in
 * Robolectric, as a user who taps Allow and then each link of -Dlinks=URL,URL in the ERP screen. start.sh runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher
{
    @Test
    fun launch()
    {
        // Sends android.util.Log output to the console so the app's own logs appear between the
        // printed lines.
        ShadowLog.stream = System.out
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        println("Screen: " + splash.javaClass.simpleName)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Peeks rather than takes, because Host.answerPermissions takes the same request with
        // nextStartedActivityForResult and would find nothing if it had already been consumed
        // here.
        if (shadowOf(splash).peekNextStartedActivityForResult() != null) Host.answerPermissions(splash, allow = true)
        val started = shadowOf(splash).nextStartedActivity
        println("Screen: " + started.component!!.shortClassName.removePrefix("."))
        // Building from the splash's own intent passes its extras to MainActivity as a real launch
        // would.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val webView = main.findViewById<WebView>(R.id.webview)
        println("WebView loaded: " + shadowOf(webView).lastLoadedUrl)
        // Two seconds on the looper's clock is when the tests expect the first progress bar to
        // hide, so a later awaitAnswer waits for the API and not for that timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        // With no property the split yields one empty string, which the filter drops, so nothing
        // is tapped; "a,,b" gives two taps.
        for (link in System.getProperty("links", "").split(',').filter { it.isNotBlank() }) {
            println("Tap: $link")
            val before = downloads.requestCount
            Host.tap(main, link)
            Host.awaitAnswer(main)
            if (downloads.requestCount == before) println("Nothing enqueued")
            // Request ids count up from 0, so with 2 earlier requests and one new one, id 2 is
            // printed.
            for (id in before until downloads.requestCount) {
                val request = shadowOf(downloads.getRequest(id.toLong()))
                println("Enqueued: ${request.uri} title=${request.title} mime=${request.mimeType} destination=${request.destination}")
            }
        }
    }
}
