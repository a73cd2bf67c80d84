package com.quaneza.machinery

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import org.robolectric.Shadows.shadowOf

/** The parts of Android's host that tests and the launcher play by hand in Robolectric. */
object Host
{
    /** Answers the pending permission request as the system's dialog does: Allow grants them all, else all are denied. */
    fun answerPermissions(activity: Activity, allow: Boolean)
    {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (allow) shadowOf(activity.application).grantPermissions(*names)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
    }

    /** Runs the main looper until the API's answer has hidden MainActivity's progress bar (10 s at most). */
    fun awaitAnswer(main: MainActivity)
    {
        val progress = main.findViewById<View>(R.id.progressBar)
        val deadline = System.currentTimeMillis() + 10_000
        while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
