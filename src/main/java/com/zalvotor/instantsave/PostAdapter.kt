/*
 * Shows a list of posts in a RecyclerView, each with the post image, the owner's name and round
 * profile picture, and buttons to view, repost, share or download the media. Every click handler
 * is wired once in onCreateViewHolder and looks up its PostChild by the holder's current position
 * in the shared items list, which removeItem and restoreItem change. Image actions run AsyncTasks
 * that fetch the image through Glide's cache, copy it into the "Instant Save/Image" folder on
 * external storage and then share it or report the result. Video download streams the file into
 * "Instant Save/Video", and video share or repost only send a file already saved there, so a video
 * must be downloaded first. Every save, share and repost first needs the storage write permission,
 * and every path derives the file name from the URL the same way so later lookups find the saved
 * file.
 */
package com.zalvotor.instantsave

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * The context must be an Activity because it starts activities, requests permissions and hosts the
 * progress dialog. The items list is read by position in every click handler and in binding, and
 * is changed in place by removeItem and restoreItem.
 */
class PostAdapter(var context: Activity, var items: MutableList<PostChild>)
    : RecyclerView.Adapter<PostAdapter.ViewHolder>() {

    /**
     * The launcher icon stands in while Glide loads the post image.
     */
    var option = RequestOptions().placeholder(R.mipmap.ic_launcher)
    /**
     * Same placeholder, with the loaded owner picture cropped to a circle.
     */
    var optionCircle = RequestOptions().placeholder(R.mipmap.ic_launcher).circleCrop()

    /**
     * Listeners are attached once per holder rather than on each bind. Each reads
     * holder.adapterPosition when it is clicked, so after recycling or a list change it acts on
     * the post the row shows now.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_post, parent, false)
        val holder = ViewHolder(view)

        holder.imgPost.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the picture of a video post does nothing; videos open only through the
                // play icon.
                if(!items[holder.adapterPosition].isVideo) {
                    val intent = Intent(context, ImageActivity::class.java)
                    intent.putExtra("imageUrl", items[holder.adapterPosition].displayUrl)
                    context.startActivity(intent)
                }
            }
        })

        holder.imgPlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // onBindViewHolder shows the play icon only for videos, and the check here repeats
                // that rule.
                if(items[holder.adapterPosition].isVideo) {
                    val intent = Intent(context, VideoActivity::class.java)
                    intent.putExtra("videoUrl", items[holder.adapterPosition].videoUrl)
                    context.startActivity(intent)
                }
            }
        })

        holder.imgRepost.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With the permission missing, the else branch only asks for it and the action is
                // not retried, so the user taps again after granting it.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (items[holder.adapterPosition].isVideo) {

                        // Worked example: for a URL ending in /v/clip.mp4?x=1, the start is just
                        // past the last '/' before the '?', the end is the '?', giving clip.mp4.
                        // With no '?' the end is the string's length, and with no '/' the start is
                        // 0. DownloadVideoTask names the saved file by the same rule, so the
                        // lookup below finds it.
                        val videoUrl = items[holder.adapterPosition].videoUrl
                        // File name is the last path segment of the URL, without the query
                        var fileName: String =
                            videoUrl.substring(
                                videoUrl.substringBefore('?').lastIndexOf('/') + 1,
                                if (videoUrl.contains('?')) videoUrl.lastIndexOf(
                                    '?'
                                ) else videoUrl.length
                            )

                        val folder = Environment.getExternalStorageDirectory().toString() + File.separator + "Instant Save" + File.separator + "Video" + File.separator

                        // Creating the folder does not create the file, so on first use the exists
                        // check below still fails and the user is asked to download first.
                        if (!File(folder).exists()) {
                            File(folder).mkdirs()
                        }

                        val videoFile = File(folder, fileName)
                        // Repost sends only a video already saved by DownloadVideoTask; it never
                        // fetches the video itself.
                        if (videoFile.exists()) {
                            // A null launch intent means that package is not installed or has no
                            // launcher entry, so the share is not attempted.
                            if(context.packageManager.getLaunchIntentForPackage("com.instagram.android") != null) {
                                val shareIntent = Intent()
                                shareIntent.action = Intent.ACTION_SEND
                                // setPackage limits the chooser's targets to that single package.
                                shareIntent.setPackage("com.instagram.android")
                                var uri: Uri
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(context, "com.zalvotor.instantsave.fileprovider", videoFile)
                                } else {
                                    uri = Uri.fromFile(videoFile)
                                }
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                                // Lets the receiving app read the content URI without holding the
                                // storage permission itself.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                shareIntent.type = "video/*"
                                context.startActivity(Intent.createChooser(shareIntent, "Send To"))
                            } else {
                                Toast.makeText(context, "Not installed instagram app.", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(context, "Please Download First.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Images need no earlier download: the task fetches, saves and then
                        // reposts in one go.
                        RepostImageTask().execute(items[holder.adapterPosition].displayUrl)
                    }
                } else {
                    // Request code 0 is the same for all three actions, so a permission result
                    // does not tell which button asked.
                    ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                }
            }
        })

        // Same checks and file lookup as repost, but the intent has no package, so any app that
        // takes the video can receive it.
        holder.imgShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (items[holder.adapterPosition].isVideo) {

                        val videoUrl = items[holder.adapterPosition].videoUrl
                        var fileName: String =
                            videoUrl.substring(
                                videoUrl.substringBefore('?').lastIndexOf('/') + 1,
                                if (videoUrl.contains('?')) videoUrl.lastIndexOf(
                                    '?'
                                ) else videoUrl.length
                            )

                        val folder = Environment.getExternalStorageDirectory().toString() + File.separator + "Instant Save" + File.separator + "Video" + File.separator

                        if (!File(folder).exists()) {
                            File(folder).mkdirs()
                        }

                        val videoFile = File(folder, fileName)
                        // As with repost, a missing saved file means the video was never
                        // downloaded, and the user is told to download it first.
                        if (videoFile.exists()) {
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            var uri: Uri
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(context, "com.zalvotor.instantsave.fileprovider", videoFile)
                            } else {
                                uri = Uri.fromFile(videoFile)
                            }
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            shareIntent.type = "video/*"
                            context.startActivity(Intent.createChooser(shareIntent, "Send To"))
                        } else {
                            Toast.makeText(context, "Please Download First.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // ShareImageTask saves the image to the Image folder before sharing, so
                        // sharing an image also keeps a copy.
                        ShareImageTask().execute(items[holder.adapterPosition].displayUrl)
                    }
                } else {
                    ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                }
            }
        })

        // Download is the only action that writes a video; images are saved by all three image
        // tasks.
        holder.imgDownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (items[holder.adapterPosition].isVideo) {
                        // The video goes through a URL stream with a progress dialog, while images
                        // come from Glide's cache.
                        DownloadVideoTask().execute(items[holder.adapterPosition].videoUrl)
                    } else {
                        DownloadImageTask().execute(items[holder.adapterPosition].displayUrl)
                    }
                } else {
                    ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                }
            }
        })

        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Removes the post and returns it so the caller can hand it back to restoreItem.
     * notifyDataSetChanged rebinds every row, not just the one removed.
     */
    fun removeItem(position: Int): PostChild {
        val child = items.removeAt(position)
        notifyDataSetChanged()
        return child
    }

    /**
     * position must be in 0..items.size; passing the index removeItem used puts the post back
     * where it was.
     */
    fun restoreItem(postChild: PostChild, position: Int) {
        items.add(position, postChild)
        notifyDataSetChanged()
    }

    /**
     * Runs on each bind, including for recycled holders, so every view it touches is set fresh
     * from the item at position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.txtOwnerName.text = items[position].ownerName
        // Logs every image URL at debug level each time a row is bound.
        Log.d("URL", "ADAPTER URL : " + items[position].displayUrl)
        Glide.with(context).load(items[position].displayUrl).apply(option).into(holder.imgPost)
        Glide.with(context).load(items[position].ownerProfilePicUrl).apply(optionCircle).into(holder.imgOwnerPic)

        // Both branches are needed because a recycled holder may still show the play icon from an
        // earlier video row.
        if(items[position].isVideo) {
            holder.imgPlay.visibility = View.VISIBLE
        } else {
            holder.imgPlay.visibility = View.GONE
        }
    }

    /**
     * The views are looked up once per row, so binding and click handling reuse these references.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val imgPost = view.findViewById<ImageView>(R.id.imgPost)
        val imgOwnerPic = view.findViewById<ImageView>(R.id.imgOwnerPic)
        val txtOwnerName = view.findViewById<TextView>(R.id.txtOwnerName)
        val imgPlay = view.findViewById<ImageView>(R.id.imgPlay)
        val imgRepost = view.findViewById<ImageView>(R.id.imgRepost)
        val imgShare = view.findViewById<ImageView>(R.id.imgShare)
        val imgDownload = view.findViewById<ImageView>(R.id.imgDownload)
    }

    /**
     * The result is null when the image was saved, or else the failure message that onPostExecute
     * shows.
     */
    inner class DownloadImageTask() : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Glide's get() blocks until the image is in its cache, which is why it runs here off the
         * main thread. The cached file is then copied to the Image folder under the name taken
         * from the URL.
         */
        override fun doInBackground(vararg params: String): String? {
            try {

                // downloadOnly(640, 800) gives a FutureTarget for the cached source file; the
                // sizes do not resize the copy that is saved.
                var futureTarget = Glide.with(context).load(params[0]).downloadOnly(640, 800)
                var cacheFile: File = futureTarget.get()

                val folder = File(
                    Environment.getExternalStorageDirectory(),
                    "Instant Save/Image"
                )

                if (!folder.exists()) {
                    folder.mkdirs()
                }

                val folderPath = folder.absolutePath
                // The same file-name rule as the video paths: the last path segment with the query
                // removed, so repeat downloads of one URL overwrite one file.
                val fileName = params[0].substring(params[0].substringBefore("?").lastIndexOf("/") + 1, if (params[0].contains("?")) params[0].lastIndexOf("?") else params[0].length)
                val destinationFile = File(folderPath, fileName)
                if(!destinationFile.exists()) {
                    destinationFile.createNewFile()
                }

                // overwrite = true replaces a file saved by an earlier download or left empty by
                // createNewFile.
                cacheFile.copyTo(destinationFile, overwrite = true)
            } catch (e: Exception) {
                // Any failure in fetching, creating the folder or copying ends here; the exception
                // itself is not kept.
                return "Something went wrong"
            }
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null result means success, so the success text is shown; otherwise the error text
            // is.
            Toast.makeText(context, result ?: "Download Image Successfully", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Saves the image like DownloadImageTask, then offers it to any app through a chooser. A null
     * result from doInBackground means the fetch failed.
     */
    inner class ShareImageTask() : AsyncTask<String, Void, File>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * This runs the same steps as DownloadImageTask, catching only a failed fetch, and it
         * returns the copied file so onPostExecute can share it.
         */
        override fun doInBackground(vararg params: String): File? {

            var futureTarget = Glide.with(context).load(params[0]).downloadOnly(640, 800)
            // get() throws when the image cannot be fetched; onPostExecute then reports it.
            var cacheFile: File = try { futureTarget.get() } catch (e: Exception) { return null }

            val folder = File(
                Environment.getExternalStorageDirectory(),
                "Instant Save/Image"
            )

            if (!folder.exists()) {
                folder.mkdirs()
            }
            Thread.sleep(200)
            val folderPath = folder.absolutePath
            val fileName = params[0].substring(params[0].substringBefore("?").lastIndexOf("/") + 1, if (params[0].contains("?")) params[0].lastIndexOf("?") else params[0].length)
            val destinationFile = File(folderPath, fileName)
            if(!destinationFile.exists()) {
                destinationFile.createNewFile()
            }
            Thread.sleep(200)
            // Unlike the fetch, a failure in this copy is not caught here.
            cacheFile.copyTo(destinationFile, overwrite = true)
            return destinationFile
        }

        override fun onPostExecute(result: File?) {
            super.onPostExecute(result)
            // Null only when the Glide fetch failed; the user gets a toast and no chooser opens.
            if (result == null) {
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show()
                return
            }
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            var uri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The same FileProvider authority as the video paths, needed from Android N on.
                uri = FileProvider.getUriForFile(context, "com.zalvotor.instantsave.fileprovider", result)
            } else {
                uri = Uri.fromFile(result)
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The MIME type is always given as JPEG, whatever format the saved file has.
            shareIntent.type = "image/jpeg"
            context.startActivity(Intent.createChooser(shareIntent, "Send To"))
        }
    }

    /**
     * The same save steps as ShareImageTask, but the result goes only to the one package checked
     * below.
     */
    inner class RepostImageTask() : AsyncTask<String, Void, File>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String): File? {

            var futureTarget = Glide.with(context).load(params[0]).downloadOnly(640, 800)
            // get() throws when the image cannot be fetched; onPostExecute then reports it.
            var cacheFile: File = try { futureTarget.get() } catch (e: Exception) { return null }

            val folder = File(
                Environment.getExternalStorageDirectory(),
                "Instant Save/Image"
            )

            if (!folder.exists()) {
                folder.mkdirs()
            }
            Thread.sleep(200)
            val folderPath = folder.absolutePath
            val fileName = params[0].substring(params[0].substringBefore("?").lastIndexOf("/") + 1, if (params[0].contains("?")) params[0].lastIndexOf("?") else params[0].length)
            val destinationFile = File(folderPath, fileName)
            if(!destinationFile.exists()) {
                destinationFile.createNewFile()
            }
            Thread.sleep(200)
            cacheFile.copyTo(destinationFile, overwrite = true)
            return destinationFile
        }

        override fun onPostExecute(result: File?) {
            super.onPostExecute(result)
            if (result == null) {
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show()
                return
            }
            // Checked after the image is saved, so the copy stays in the Image folder even when
            // that package is missing.
            if(context.packageManager.getLaunchIntentForPackage("com.instagram.android") != null) {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.setPackage("com.instagram.android")
                var uri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, "com.zalvotor.instantsave.fileprovider", result)
                } else {
                    uri = Uri.fromFile(result)
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.type = "image/jpeg"
                context.startActivity(Intent.createChooser(shareIntent, "Send To"))
            } else {
                Toast.makeText(context, "Not installed instagram app.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Streams a video URL into "Instant Save/Video" under a horizontal progress dialog, and
     * returns the message the toast shows.
     */
    private inner class DownloadVideoTask : AsyncTask<String, String, String>() {
        /**
         * Created in onPreExecute, updated from onProgressUpdate, and cleared in onPostExecute.
         */
        private var progressDialog: ProgressDialog? = null
        /**
         * Set in doInBackground by the same rule that share and repost use to find the file.
         */
        private var fileName: String? = null
        private var folder: String? = null
        private var isDownloaded: Boolean = false

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog needs an Activity context, which is why the adapter takes an Activity.
            progressDialog = ProgressDialog(context)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            // Not cancelable, so the user cannot dismiss it while the download runs; it closes
            // only in onPostExecute.
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        /**
         * The first connection is used only to learn the content length; the data is read from a
         * second stream opened on the same URL.
         */
        override fun doInBackground(vararg f_url: String): String {
            var count: Int
            var input: BufferedInputStream? = null
            var outputFile: File? = null
            var output: FileOutputStream? = null
            try {
                // Only the first URL passed to execute is downloaded.
                val url = URL(f_url[0])
                val connection = url.openConnection()
                connection.connect()
                // this will be useful so that you can show a typical 0-100%
                // progress bar
                val lengthOfFile = connection.contentLength

                // download the file
                input = BufferedInputStream(url.openStream(), 8192)

                // Worked example: a URL ending in /v/clip.mp4?x=1 gives clip.mp4.
                fileName =
                    f_url[0].substring(f_url[0].substringBefore('?').lastIndexOf('/') + 1, if (f_url[0].contains('?')) f_url[0].lastIndexOf('?') else f_url[0].length)

                val mediaStorageDir = File(
                    Environment.getExternalStorageDirectory(),
                    "Instant Save/Video"
                )

                // Create the storage directory if it does not exist
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs()
                }
                Thread.sleep(200)
                // Downloading the same URL again reuses this name and overwrites the earlier file.
                outputFile = File(mediaStorageDir, fileName!!)

                if(!outputFile.exists()) {
                    outputFile.createNewFile()
                }
                Thread.sleep(200)
                // FileOutputStream truncates an existing file, so nothing of an older download is
                // left past the new data.
                output = FileOutputStream(outputFile)

                // Reads 1 KB at a time from the 8 KB buffered stream.
                val data = ByteArray(1024)
                // A Long keeps total * 100 from overflowing on large files. Worked example:
                // 500,000 bytes read of 2,000,000 publishes 500000 * 100 / 2000000 = 25. A content
                // length of -1 (unknown) publishes no progress, so the bar stays at 0.
                var total: Long = 0

                // read returns -1 only at end of stream; otherwise count is how many bytes of data
                // to write.
                count = input.read(data)
                while (count != -1) {
                    total += count.toLong()
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (lengthOfFile > 0) publishProgress("" + (total * 100 / lengthOfFile).toInt())

                    // writing data to file
                    output.write(data, 0, count)
                    count = input.read(data)
                }

                // flushing output
                output.flush()
                // The streams are closed before returning so the file is complete when share or
                // repost look for it.
                output.close()
                input.close()
                return "Downloaded Successfully"
            } catch (e: Exception) {
                // Any failure, including network or file errors, ends up here, and its message is
                // shown as the toast. A file that was being written is removed, so share and repost
                // do not send a broken video.
                output?.close()
                input?.close()
                // output is set only once the file is open for writing, so the delete runs only
                // for a file that may be half written.
                if (output != null) outputFile!!.delete()
                // Logs the exception message under the tag "Error: ".
                Log.e("Error: ", e.message)
                return "Something went wrong"
            }

        }

        /**
         * Updating progress bar
         */
        override fun onProgressUpdate(vararg progress: String) {
            // setting progress percentage
            progressDialog!!.progress = progress[0].toInt()
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         */
        override fun onPostExecute(message: String) {
            // dismiss the dialog after the file was downloaded
            try {
                // Dismissing can throw IllegalArgumentException when the dialog's window is no
                // longer attached; it is caught so the toast below still shows.
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            } catch (e: IllegalArgumentException) {
            } finally {
                // Drops the reference to the dialog, and through it to the Activity, whether or
                // not dismiss succeeded.
                progressDialog = null
            }
            // Show the result message
            Toast.makeText(
                context, message,
                Toast.LENGTH_SHORT
            ).show()

        }
    }

}
