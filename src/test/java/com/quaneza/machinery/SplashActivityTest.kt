/*
 * Tests SplashActivity's timed start and its permission flow on the main looper's controlled
 * clock. With the three media permissions granted, it animates and then starts MainActivity and
 * finishes after three seconds; without them it requests them with code 11111, and
 * Host.answerPermissions plays the system's answer. A denial is expected to show a "Permission
 * Denied" dialog, whose positive button asks again and whose negative button only closes it.
 */
package com.quaneza.machinery

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.DialogInterface
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest
{
    // Order matters, since it is compared as a list with the requested permissions.
    private val permissions = listOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO)

    // idleFor moves the looper's clock forward and runs every task due by then; idle(0) runs only
    // what is already due, such as posted click handling.
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun assertStartedMain(splash: SplashActivity)
    {
        // nextStartedActivity takes the intent; if none was started, the safe call gives null and
        // the assertion fails with a message.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun withPermissionsTheSplashAnimatesThenStartsMainActivityAfterThreeSeconds()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions.toTypedArray())
        // create() alone is enough for the animation to be set on the image.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        assertEquals(1000, splash.findViewById<ImageView>(R.id.SplashScreenImage).animation.duration)
        // 2900 ms with nothing started, then 100 ms more with MainActivity started, places the
        // start after 2900 ms and no later than 3000 ms.
        idle(2900)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(100)
        assertStartedMain(splash)
    }

    @Test
    fun missingPermissionsAreAskedForAndAllowingThemStartsMainActivity()
    {
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        idle(3000)
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(11111, request.requestCode)
        assertEquals(permissions, request.requestedPermissions.toList())
        // The splash has to stay open while the request waits for an answer.
        assertFalse(splash.isFinishing)
        Host.answerPermissions(splash, allow = true)
        assertStartedMain(splash)
    }

    @Test
    fun aDenialWithoutRationaleShowsTheDialogWhoseRetryAsksAgainAndImSureDismisses()
    {
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        idle(3000)
        Host.answerPermissions(splash, allow = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The title lives in appcompat's alertTitle view, so it is read from there.
        assertEquals("Permission Denied", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        assertFalse(dialog.isShowing)
        // Peeked so the next answerPermissions can still take this retried request.
        assertEquals(11111, shadowOf(splash).peekNextStartedActivityForResult().requestCode)
        Host.answerPermissions(splash, allow = false)
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(0)
        assertFalse(again.isShowing)
        // Dismissing the dialog leaves the splash open rather than finishing it.
        assertFalse(splash.isFinishing)
    }
}
