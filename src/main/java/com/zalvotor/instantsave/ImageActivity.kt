/*
 * Shows one image, whose URL arrives as the "imageUrl" intent extra, in a zoomable BigImageView,
 * with a banner ad and an interstitial ad. The options menu offers download, share and repost.
 * Each checks the storage write permission and, if it is granted, starts an AsyncTask with
 * imageUrl. All three tasks fetch the file through Glide's download cache on a background thread
 * and copy it into "Instant Save/Image" on external storage, named after the URL's last path
 * segment. Download reports with a toast, while share and repost send the saved file with
 * ACTION_SEND; going back shows the interstitial first once it has loaded.
 */
package com.zalvotor.instantsave

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.ImageLoader
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.github.piasy.biv.view.BigImageView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import java.io.File

@Suppress("HasPlatformType")
class ImageActivity : AppCompatActivity() {

    /**
     * Set from the launching intent in configureImageView and passed as the only parameter to
     * whichever task a menu item starts; it stays null when the extra is absent.
     */
    var imageUrl: String? = null
    /**
     * Created and loaded in onCreate; onBackPressed dereferences it with !!, so it must not be
     * read before onCreate has run.
     */
    var interstitialAd: InterstitialAd? = null

    /**
     * Saves the image and reports the outcome: the result string is an error message, or null on
     * success.
     */
    inner class DownloadImageTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String): String? {
            // get() blocks until Glide has the file, so it has to run here in doInBackground. It
            // yields Glide's own cached copy, which is then copied out. It throws when the image
            // cannot be fetched.
            val cacheFile: File = try {
                Glide.with(this@ImageActivity)
                    .load(params[0])
                    .downloadOnly(640, 800)
                    .get()
            } catch (e: Exception) {
                // Any exception from the blocking fetch ends the task here, before any folder or
                // file is created.
                return "Something went wrong"
            }
            // The path is under the external storage root, which is why every menu action requires
            // WRITE_EXTERNAL_STORAGE first; mkdirs creates both nested folders in one call.
            val folder = File(Environment.getExternalStorageDirectory(), "Instant Save/Image")
            if (!folder.exists()) {
                folder.mkdirs()
            }

            // File name is the last path segment of the URL, without the query string
            val file = File(
                folder.absolutePath,
                params[0].substring(
                    params[0].substringBefore("?").lastIndexOf("/") + 1,
                    if (params[0].contains("?")) params[0].lastIndexOf("?") else params[0].length
                )
            )
            if (!file.exists()) {
                file.createNewFile()
            }
            // createNewFile above has just made the target exist, so overwrite must be true; with
            // false, copyTo would throw FileAlreadyExistsException every time.
            cacheFile.copyTo(file, true)

            // Null means saved; a failure returns its message above.
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null result falls back to the success text, so the toast shows either the error
            // message or the confirmation.
            Toast.makeText(this@ImageActivity, result ?: "Download Image Successfully", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Saves the image the same way as DownloadImageTask, then hands the saved file to a share
     * chooser; a null result marks a failed fetch.
     */
    inner class ShareImageTask : AsyncTask<String, Void, File>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String): File? {
            val cacheFile: File = try {
                Glide.with(this@ImageActivity)
                    .load(params[0])
                    .downloadOnly(640, 800)
                    .get()
            } catch (e: Exception) {
                return null
            }
            val folder = File(Environment.getExternalStorageDirectory(), "Instant Save/Image")
            if (!folder.exists()) {
                folder.mkdirs()
            }

            Thread.sleep(200L)

            // For "host/a/pic.jpg?s=1" the start is one past the last "/" before the "?" and the
            // end is the "?", giving "pic.jpg". With no "?" the name runs to the end, and with no
            // "/" lastIndexOf gives -1, so the start is 0.
            val file = File(
                folder.absolutePath,
                params[0].substring(
                    params[0].substringBefore("?").lastIndexOf("/") + 1,
                    if (params[0].contains("?")) params[0].lastIndexOf("?") else params[0].length
                )
            )
            if (!file.exists()) {
                file.createNewFile()
            }

            Thread.sleep(200L)

            cacheFile.copyTo(file, true)
            return file
        }

        override fun onPostExecute(result: File?) {
            super.onPostExecute(result)
            // Null is returned only from the catch around the Glide fetch, so in that case there
            // is no saved file to send.
            if (result == null) {
                Toast.makeText(this@ImageActivity, "Something went wrong", Toast.LENGTH_SHORT).show()
                return
            }
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(this@ImageActivity, "com.zalvotor.instantsave.fileprovider", result)
            } else {
                Uri.fromFile(result)
            }
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.type = "image/jpeg"
            startActivity(Intent.createChooser(intent, "Send To"))
        }
    }

    /**
     * Saves the file exactly as ShareImageTask does, but sends it only to one app package, and
     * checks first that this package is present.
     */
    inner class RepostImageTask : AsyncTask<String, Void, File>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String): File? {
            val cacheFile: File = try {
                Glide.with(this@ImageActivity)
                    .load(params[0])
                    .downloadOnly(640, 800)
                    .get()
            } catch (e: Exception) {
                return null
            }
            val folder = File(Environment.getExternalStorageDirectory(), "Instant Save/Image")
            if (!folder.exists()) {
                folder.mkdirs()
            }

            Thread.sleep(200L)

            val file = File(
                folder.absolutePath,
                params[0].substring(
                    params[0].substringBefore("?").lastIndexOf("/") + 1,
                    if (params[0].contains("?")) params[0].lastIndexOf("?") else params[0].length
                )
            )
            if (!file.exists()) {
                file.createNewFile()
            }

            Thread.sleep(200L)

            cacheFile.copyTo(file, true)
            return file
        }

        override fun onPostExecute(result: File?) {
            super.onPostExecute(result)
            if (result == null) {
                Toast.makeText(this@ImageActivity, "Something went wrong", Toast.LENGTH_SHORT).show()
                return
            }

            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // activity; here it serves only as that check, and the returned intent is never
            // started.
            val launchIntent = packageManager.getLaunchIntentForPackage("com.instagram.android")
            if (launchIntent != null) {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                // setPackage limits the send to that one app, so the chooser lists only that app's
                // targets.
                intent.setPackage("com.instagram.android")
                val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this@ImageActivity, "com.zalvotor.instantsave.fileprovider", result)
                } else {
                    Uri.fromFile(result)
                }
                intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.type = "image/jpeg"
                startActivity(Intent.createChooser(intent, "Send To"))
            } else {
                Toast.makeText(this@ImageActivity, "Not installed instagram app.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The loader is given to BigImageViewer before setContentView inflates the BigImageView, and
     * configureImageView runs last because it looks that view up by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageLoader: ImageLoader? = GlideImageLoader.with(this@ImageActivity)
        BigImageViewer.initialize(imageLoader)
        setContentView(R.layout.activity_image)
        MobileAds.initialize(this, resources.getString(R.string.app_id))
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView2).loadAd(adRequest)
        // The interstitial starts loading here so it can be ready when the user goes back;
        // onBackPressed shows it only once loading has finished.
        interstitialAd = InterstitialAd(this)
        interstitialAd!!.adUnitId = this.getString(R.string.photo_activity_interstitial)
        interstitialAd!!.loadAd(AdRequest.Builder().build())
        configureImageView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.image_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every handled id returns true to consume the event; other ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's Up arrow goes through onBackPressed, so it gets the same interstitial
            // handling as the back key.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_download -> {
                // Without the permission, the tap only requests it with request code 0 and starts
                // no task; share and repost follow the same pattern.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    DownloadImageTask().execute(imageUrl)
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        0
                    )
                }
                return true
            }
            R.id.action_share -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    ShareImageTask().execute(imageUrl)
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        0
                    )
                }

                return true
            }
            R.id.action_repost -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    RepostImageTask().execute(imageUrl)
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        0
                    )
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reads the "imageUrl" extra into the field that the menu tasks use; when the extra is
     * missing, no image is shown.
     */
    private fun configureImageView() {
        imageUrl = intent.getStringExtra("imageUrl")
        if (imageUrl != null) {
            findViewById<BigImageView>(R.id.bigImageView).showImage(Uri.parse(imageUrl))
        }
    }

    /**
     * When the interstitial has loaded, back shows it, and the activity finishes only when the
     * ad's listener gets onAdClosed; otherwise back behaves as usual.
     */
    override fun onBackPressed() {
        if (interstitialAd!!.isLoaded) {
            interstitialAd!!.show()
            interstitialAd!!.adListener = object : AdListener() {
                override fun onAdClosed() {
                    this@ImageActivity.finish()
                }
            }
        } else {
            super.onBackPressed()
        }

    }

}
