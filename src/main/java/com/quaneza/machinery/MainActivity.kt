/*
 * Shows the ERP site full screen in a WebView and turns clicks on download links into file
 * downloads. Every navigation passes through the WebView client, which stores the link's id in
 * downloadId and calls downloadFile(). That method checks the media or storage permissions for the
 * running Android version and, once they are held, calls the download API. The reply gives the
 * real file URL, which DownloadManager fetches into the public Downloads folder. If permissions
 * are missing, onRequestPermissionsResult resumes the API call only when every one was granted.
 */
package com.quaneza.machinery

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity()
{
    val REQUESTIMAGE = 5001
    /**
     * Id of the last clicked download link; it is set by the WebView client before downloadFile()
     * runs, then sent to the API and used as the file name.
     */
    var downloadId = "0"
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        val webViewSettings = webView.settings
        webViewSettings.javaScriptEnabled = true
        webViewSettings.setSupportZoom(false)
        webViewSettings.allowFileAccess = true
        webViewSettings.allowContentAccess = true
        // Returning true for every URL stops the WebView from navigating on its own: ordinary
        // links are loaded into the same view by hand, and download links never navigate.
        webView.setWebViewClient(object : WebViewClient()
        {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                if(url != null)
                {
                    // Download links carry the id right after the download prefix
                    if(url.contains(Constants.IMAGE_CLICK_LINK))
                    {
                        // Splitting on the prefix leaves the id as the second piece, e.g. prefix +
                        // "42" gives ["", "42"], so downloadId becomes "42".
                        downloadId = url.split(Constants.IMAGE_CLICK_LINK)[1]
                        downloadFile()
                    }
                    else
                    {
                        if (view != null) {
                            view.loadUrl(url)
                        }
                    }
                }
                return true
            }
        })

        webView.loadUrl(Constants.BASE_LINK)

        // Hides the spinner after a fixed 2000 ms, whether or not the page has finished loading.
        Handler(Looper.getMainLooper()).postDelayed({
            progressBar.visibility = View.GONE
        }, 2000)
    }

    /**
     * Android 13 (TIRAMISU) and later use the per-media read permissions, older versions the
     * storage pair; request code 11111 must match the check in onRequestPermissionsResult.
     */
    private fun downloadFile() {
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
            invokeDownloadAPI()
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

    private fun invokeDownloadAPI()
    {
        progressBar.visibility = View.VISIBLE
        // The getter assigns the instance before returning it, so the non-null assertion holds.
        val apiInterface = ApiClient.apiClient!!.create(ApiInterface::class.java)
        apiInterface.invokeDownload(downloadId).enqueue(object : Callback<InvokeModel>
        {
            override fun onResponse(
                call: Call<InvokeModel>,
                response: Response<InvokeModel>
            ) {
                progressBar.visibility = View.GONE
                val body = response.body()
                // Only a non-null body whose own status field is 200 starts a download; any other
                // reply just hides the spinner.
                if(body != null)
                {
                    if(body.status == 200)
                    {
                        println("Response = $body")
                        // The extension is the text after the last dot of the file URL, e.g.
                        // ".../report.pdf" gives "pdf"; it sets both the MIME type and the saved
                        // name.
                        val fileUrlParts = body.file_url.split(".")
                        val fileExtension = fileUrlParts[fileUrlParts.size-1]
                        downloadFile(downloadId, "File Desc", body.file_url, fileExtension)
                    }
                }
            }

            override fun onFailure(call: Call<InvokeModel>, t: Throwable)
            {
                progressBar.visibility = View.GONE
                Toast.makeText(this@MainActivity, "Download failed: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Hands the file to the system DownloadManager, which fetches it in the background over Wi-Fi
     * or mobile data but not while roaming, and shows a notification when it is done.
     */
    private fun downloadFile(fileName : String, fileDescription : String, url : String, fileExtension : String)
    {
        val request = DownloadManager.Request(Uri.parse(url))
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setTitle(fileName)
            .setDescription(fileDescription)
            .setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNameSegment("file"+fileName+"."+fileExtension))

        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
    }

    /**
     * Replacing both slash kinds keeps the name a single segment, e.g. id "4/2" with "pdf" is
     * saved as file4_2.pdf in Downloads rather than in a subfolder.
     */
    private fun fileNameSegment(value: String): String =
        value.replace('/', '_').replace('\\', '_')

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    )
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grants are counted, and the API call resumes only when the count equals the number of
        // results, e.g. 2 of 3 granted with the third still askable does nothing and shows no
        // dialog.
        if(requestCode == 11111)
        {
            var totalGrantedPermissions = 0
            for ((index, permission) in permissions.withIndex()) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED){
                    totalGrantedPermissions += 1
                }

                // Below Android 6 (M) the rationale is treated as true, so the dialog never
                // appears there; from M on, false after a denial means the user chose not to be
                // asked again.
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
                        // Breaking after the dialog leaves the count short, so the API call below
                        // cannot also run.
                        break
                    }
                }
            }
            if (grantResults.isNotEmpty() && totalGrantedPermissions == grantResults.size) {
                invokeDownloadAPI()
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
                // RE-TRY runs the whole permission check again, which may reopen the system
                // prompt.
                downloadFile()
            }.show()
    }

    /**
     * The app exits only when the user confirms; the no button has no listener and just closes the
     * dialog.
     */
    override fun onBackPressed() {
        android.app.AlertDialog.Builder(this)
            .setMessage("Are you sure you want to exit from App")
            .setPositiveButton(android.R.string.yes) { _, _ -> finish() }
            .setNegativeButton(android.R.string.no, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }
}
