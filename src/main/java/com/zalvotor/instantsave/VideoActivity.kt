/*
 * Plays a video whose URL comes from the launching intent's "videoUrl" extra and offers menu
 * actions to download it, share the saved copy, or send it to Instagram. The download runs in an
 * inner AsyncTask that streams the URL into "Instant Save/Video" on external storage, drives a
 * horizontal progress dialog, and ends with a toast of its result string. Share and repost compute
 * the same file name from the URL as the download does, look for that file, and ask the user to
 * download first when it is missing. A banner and an interstitial ad load in onCreate, and back
 * navigation shows the interstitial when ready, finishing the activity once it closes.
 */
package com.zalvotor.instantsave

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.MediaController
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import kotlinx.android.synthetic.main.activity_video.*
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URL

class VideoActivity : AppCompatActivity() {
    /**
     * Set from the intent extra in configureVideoView; the download, share and repost actions all
     * derive the remote address and the local file name from it.
     */
    var videoUrl: String? = null
    /**
     * Created in onCreate, so onBackPressed relies on onCreate having run before it dereferences
     * this.
     */
    var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        // The ads SDK is initialized with the app id before either ad request below is made.
        MobileAds.initialize(this, resources.getString(R.string.app_id))
        val adRequest = AdRequest.Builder().build()
        adView2.loadAd(adRequest)

        interstitialAd = InterstitialAd(this)
        interstitialAd!!.adUnitId = getString(R.string.video_activity_interstitial)
        interstitialAd!!.loadAd(AdRequest.Builder().build())

        configureVideoView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.video_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up button goes through onBackPressed, so it also gets the
                // interstitial-then-finish behaviour.
                onBackPressed()
                return true
            }
            R.id.action_download -> {
                // When storage permission is missing, only the permission request is made here; no
                // download starts in this branch.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    DownloadVideoTask().execute(videoUrl)
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                }
                return true
            }
            R.id.action_share -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    val filename: String = videoUrl!!.substring(videoUrl!!.substringBefore('?').lastIndexOf('/') + 1, if (videoUrl!!.contains("?")) videoUrl!!.lastIndexOf('?') else videoUrl!!.length)
                    val dir = File(Environment.getExternalStorageDirectory(), "Instant Save/Video")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val file = File(dir, filename)
                    if (file.exists()) {
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(this@VideoActivity, "com.zalvotor.instantsave.fileprovider", file)
                        } else {
                            Uri.fromFile(file)
                        }
                        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                        // Lets the receiving app read the content URI without holding storage
                        // permission itself.
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        sendIntent.type = "video/*"
                        startActivity(Intent.createChooser(sendIntent, "Send To"))
                    } else {
                        Toast.makeText(this@VideoActivity, "Please Download First.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                }
                return true
            }
            R.id.action_repost -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    val filename: String = videoUrl!!.substring(videoUrl!!.substringBefore('?').lastIndexOf('/') + 1, if (videoUrl!!.contains("?")) videoUrl!!.lastIndexOf('?') else videoUrl!!.length)
                    val dir = File(Environment.getExternalStorageDirectory(), "Instant Save/Video")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val file = File(dir, filename)
                    if (file.exists()) {
                        // The launch intent is used only as an installed check, because it is null
                        // when that package is not installed.
                        val instagramIntent = packageManager.getLaunchIntentForPackage("com.instagram.android")
                        if (instagramIntent != null) {
                            val share = Intent()
                            share.action = Intent.ACTION_SEND
                            // Restricting the send intent to this package means the chooser only
                            // lists that app's targets.
                            share.setPackage("com.instagram.android")
                            val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(this@VideoActivity, "com.zalvotor.instantsave.fileprovider", file)
                            } else {
                                Uri.fromFile(file)
                            }
                            share.putExtra(Intent.EXTRA_STREAM, fileUri)
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            share.type = "video/*"
                            startActivity(Intent.createChooser(share, "Send To"))
                        } else {
                            Toast.makeText(this@VideoActivity, "Not installed instagram app.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@VideoActivity, "Please Download First.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun configureVideoView() {
        videoUrl = intent.getStringExtra("videoUrl")
        if (videoUrl != null) {
            // The path is the remote URL, so the VideoView streams it rather than reading the
            // downloaded file.
            videoView1.setVideoPath(videoUrl)
            val controller = MediaController(this)
            controller.setAnchorView(videoView1)
            videoView1.setMediaController(controller)
            videoView1.start()
        }
    }

    override fun onBackPressed() {
        // The listener is attached right after show(); only onAdClosed finishes the activity, and
        // without a loaded ad back behaves normally.
        if (interstitialAd!!.isLoaded) {
            interstitialAd!!.show()
            interstitialAd!!.adListener = object : AdListener() {
                override fun onAdLoaded() { // Code to be executed when an ad finishes loading.
                }

                override fun onAdFailedToLoad(errorCode: Int) { // Code to be executed when an ad request fails.
                }

                override fun onAdOpened() { // Code to be executed when the ad is displayed.
                    // Stops the stream so audio does not continue behind the full-screen ad.
                    videoView1.stopPlayback()
                }

                override fun onAdLeftApplication() { // Code to be executed when the user has left the app.
                }

                override fun onAdClosed() { // Code to be executed when the interstitial ad is closed.
                    finish()
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Inner, so its callbacks can use the activity as a context for the dialog and the toast.
     */
    private inner class DownloadVideoTask : AsyncTask<String?, String, String>() {
        private var progressDialog: ProgressDialog? = null
        private var fileName: String? = null
        private var isDownloaded = false
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@VideoActivity)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            // Not cancelable, so the user cannot dismiss the dialog while the transfer is still
            // running.
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        /**
         * The returned string is the user-visible outcome, passed to onPostExecute and shown as a
         * toast.
         */
        override fun doInBackground(vararg f_url: String?): String {
            var count: Int
            var input: BufferedInputStream? = null
            var file: File? = null
            var output: OutputStream? = null
            return try {
                val url = URL(f_url[0])
                // This connection is used only to read the content length, which is -1 when the
                // server sends none; that turns off progress updates below.
                val connection = url.openConnection()
                connection.connect()
                val lengthOfFile = connection.contentLength
                input = BufferedInputStream(url.openStream(), 8192)
                // Same name rule as the share and repost actions, so they later find this file.
                fileName = f_url[0]?.substring(f_url[0]!!.substringBefore('?').lastIndexOf('/') + 1, if (f_url[0]!!.contains("?")) f_url[0]!!.lastIndexOf('?') else f_url[0]!!.length)
                Log.d("Video ", "Filename : $fileName")
                val dir = File(Environment.getExternalStorageDirectory(), "Instant Save/Video")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                Thread.sleep(200)
                file = File(dir, fileName)
                // An existing file of the same name is truncated by FileOutputStream, so a repeat
                // download overwrites it.
                if (!file.exists()) {
                    file.createNewFile()
                }
                Thread.sleep(200)
                output = FileOutputStream(file)
                val data = ByteArray(1024)
                var total: Long = 0
                // read returns the number of bytes filled, or -1 at end of stream, which ends the
                // loop.
                while (input.read(data).also { count = it } != -1) {
                    // Progress is total*100/lengthOfFile in Long arithmetic, so 512000 of 2048000
                    // bytes gives 25; the Long total keeps the multiplication from overflowing Int
                    // for large files.
                    total += count.toLong()
                    //                    UPDATE PROGRESS
                    if (lengthOfFile > 0) publishProgress("" + (total * 100 / lengthOfFile).toInt())
                    output.write(data, 0, count)
                }
                // Flushing and closing before returning makes the full file available by the time
                // the success message is shown.
                output.flush()
                output.close()
                input.close()
                "Downloaded Successfully"
            } catch (e: Exception) {
                // A file that was being written is removed, so share and repost do not send a
                // broken video.
                output?.close()
                input?.close()
                if (output != null) file!!.delete()
                Log.e("Error: ", e.message)
                "Something went wrong"
            }
        }

        override fun onProgressUpdate(vararg progress: String) {
            // The percentage string is parsed back to an Int; the dialog's default maximum of 100
            // matches the 0–100 range computed in doInBackground.
            progressDialog!!.progress = progress[0].toInt()
        }

        override fun onPostExecute(s: String) {
            // dismiss can throw IllegalArgumentException when the activity's window has already
            // gone; it is swallowed, and the reference is cleared either way.
            try {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            } catch (e: IllegalArgumentException) {
            } finally {
                progressDialog = null
            }
            // Shows either the success text or the error text returned by doInBackground.
            Toast.makeText(this@VideoActivity, s, Toast.LENGTH_SHORT).show()
        }

    }
}
