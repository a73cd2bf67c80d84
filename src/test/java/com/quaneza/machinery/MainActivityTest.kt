/*
 * Tests MainActivity against a MockWebServer bound to BASE_LINK's port, so the API calls the
 * screen makes when a download link is tapped reach the mock unchanged. Each test builds the
 * activity, advances the main looper's clock, taps links through Host and then checks the mock's
 * recorded requests, the DownloadManager shadow and the dialogs. Responses have to be enqueued
 * before the tap that uses them, because the mock answers requests in the order the responses were
 * queued.
 */
package com.quaneza.machinery

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest
{
    // JUnit makes a new test instance for every test, so each test gets its own server and request
    // count.
    private val erp = MockWebServer()

    // Binding to BASE_LINK's own port lets the activity's URLs hit the mock; if that port is
    // already in use, start throws and the test fails.
    @Before
    fun startErp() = erp.start(URI(Constants.BASE_LINK).port)

    @After
    fun stopErp() = erp.shutdown()

    // Idles two seconds so the first progress bar is already gone; otherwise awaitAnswer would
    // stop when that timer hides it rather than when the API answers.
    private fun erpScreen(): MainActivity
    {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return main
    }

    private fun downloads(main: MainActivity) = shadowOf(main.getSystemService(DownloadManager::class.java))

    // Granting these before a tap sends it straight to the API without a permission request.
    private fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO)

    @Test
    fun theErpScreenLoadsBaseLinkFullScreenHidesProgressAfterTwoSecondsAndOpensOrdinaryLinks()
    {
        // Built without idling so the progress bar can still be seen visible before the clock
        // moves.
        val main = Robolectric.setupActivity(MainActivity::class.java)
        val webView = main.findViewById<WebView>(R.id.webview)
        assertEquals(Constants.BASE_LINK, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertFalse(main.supportActionBar!!.isShowing)
        val progress = main.findViewById<View>(R.id.progressBar)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, progress.visibility)
        val link = Constants.BASE_LINK + "Shopping/list"
        // True means the client took the link over; its URL is still loaded in the WebView, and no
        // API request is made.
        assertTrue(Host.tap(main, link))
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
        assertEquals(0, erp.requestCount)
    }

    @Test
    fun aDownloadLinkAsksTheApiAndEnqueuesItsFileIntoDownloads()
    {
        grantPermissions()
        val main = erpScreen()
        val fileUrl = Constants.BASE_LINK + "files/7.png"
        erp.enqueue(MockResponse().setBody("""{"file_url":"$fileUrl","status":200,"message":"OK"}"""))
        // The id after IMAGE_CLICK_LINK, here 7, becomes the last segment of the API path checked
        // below.
        Host.tap(main, Constants.IMAGE_CLICK_LINK + "7")
        Host.awaitAnswer(main)
        assertEquals("/erp/api/download/7", erp.takeRequest().path)
        // The first request enqueued in a fresh DownloadManager shadow has id 0.
        val request = shadowOf(downloads(main).getRequest(0))
        assertEquals(fileUrl, request.uri.toString())
        assertEquals("7", request.title)
        assertEquals("File Desc", request.description)
        assertEquals("image/png", request.mimeType)
        assertTrue(request.destination.path!!.endsWith("/Download/file7.png"))
    }

    @Test
    fun anotherStatusAnEmptyBodyOrAFailedCallEnqueueNothingAndHideTheProgress()
    {
        grantPermissions()
        val main = erpScreen()
        // The three responses are used in turn by the three taps: a 404 status in the JSON, an
        // HTTP 500 and a body that is not JSON.
        erp.enqueue(MockResponse().setBody("""{"file_url":"","status":404,"message":"No such file"}"""))
        erp.enqueue(MockResponse().setResponseCode(500))
        erp.enqueue(MockResponse().setBody("not json"))
        repeat(3) {
            Host.tap(main, Constants.IMAGE_CLICK_LINK + "8")
            // If a failure left the progress bar visible, awaitAnswer would give up after 10 s and
            // the assertion below would fail.
            Host.awaitAnswer(main)
            assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
        }
        assertEquals(3, erp.requestCount)
        assertEquals(0, downloads(main).requestCount)
    }

    @Test
    fun withoutPermissionsATapAsksForThemAndAllowingThemCallsTheApi()
    {
        val main = erpScreen()
        Host.tap(main, Constants.IMAGE_CLICK_LINK + "9")
        // Without permissions the tap starts a request with code 11111 instead of calling the API.
        assertEquals(11111, shadowOf(main).lastRequestedPermission.requestCode)
        // The denial brings up an appcompat AlertDialog; its positive button has to ask again,
        // since the later allow answer takes a fresh pending request.
        Host.answerPermissions(main, allow = false)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, erp.requestCount)
        // Queued before the allow so the call that follows the grant has a response.
        erp.enqueue(MockResponse().setBody("""{"file_url":"","status":404,"message":"No such file"}"""))
        Host.answerPermissions(main, allow = true)
        Host.awaitAnswer(main)
        // Id 9 in the path shows the tapped link survived the permission round trip.
        assertEquals("/erp/api/download/9", erp.takeRequest().path)
    }

    @Test
    fun backAsksBeforeExitingAndOnlyYesFinishes()
    {
        val main = erpScreen()
        main.onBackPressed()
        // The exit dialog is a platform AlertDialog, unlike the appcompat permission dialog, so
        // ShadowAlertDialog can find it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to exit from App", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }
}
