/*
 * Shows an animated splash image, then after 3000 ms checks the same media or storage permissions
 * that MainActivity uses and opens MainActivity once all are granted. When some are missing it
 * asks the system. onRequestPermissionsResult then applies MainActivity's counting rule: it
 * continues only if every result is a grant, and offers a retry dialog after a permanent denial.
 * finish() follows each start, so Back from MainActivity does not return here.
 */
package com.quaneza.machinery

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

class SplashActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()
        val image: ImageView = findViewById(R.id.SplashScreenImage)
        image.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_anim))
        // The delay lets the slide animation play before any permission prompt or screen change.
        Handler(Looper.getMainLooper()).postDelayed({
            checkRunTimePermission()
        }, 3000)
    }


    /**
     * Picks the permission set by Android version, as MainActivity.downloadFile() does; when all
     * are held it goes straight to MainActivity.
     */
    private fun checkRunTimePermission() {
        val REQUEST_PERMISSIONS: Array<String>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            REQUEST_PERMISSIONS = arrayOf(
                READ_MEDIA_IMAGES,
                READ_MEDIA_VIDEO,
                READ_MEDIA_AUDIO)
        }else{
            REQUEST_PERMISSIONS = arrayOf(
                READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE)
        }

        if (!hasPermissions(this, *REQUEST_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, REQUEST_PERMISSIONS, 11111)
        }else{
            startActivity(Intent(this, MainActivity::class.java))
            // Removing the splash from the back stack keeps Back on the main screen from returning
            // to it.
            finish()
        }
    }

    private fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        for (permission in permissions) {
            if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(
                    context,
                    permission
                )
            ) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var totalGrantedPermissions = 0
        // An empty result array, which the system delivers when the request is interrupted, fails
        // the all-granted test, so the splash simply stays.
        if(requestCode == 11111)
        {
            for ((index, permission) in permissions.withIndex()) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED){
                    totalGrantedPermissions += 1
                }

                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    // user rejected the permission
                    val showRationale: Boolean =
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            true
                        } else {
                            shouldShowRequestPermissionRationale(permission)
                        }
                    if (!showRationale) {
                        //execute when 'never Ask Again' tick and permission dialog not show
                        alertView()
                        // Stopping here means the all-granted test below fails, so only the dialog
                        // appears.
                        break
                    }
                }
            }
            if (grantResults.isNotEmpty() && totalGrantedPermissions == grantResults.size) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    private fun alertView() {
        AlertDialog.Builder(this)
            .setTitle("Permission Denied")
            .setInverseBackgroundForced(true)
            .setMessage("Allow permission to use all feature of the application")
            .setNegativeButton("I'M SURE") { dialog, _ -> dialog.dismiss() }
            .setPositiveButton("RE-TRY") { dialog, _ ->
                dialog.dismiss()
                // RE-TRY restarts the check, which asks again for whatever is still missing.
                checkRunTimePermission()
            }.show()
    }
}
