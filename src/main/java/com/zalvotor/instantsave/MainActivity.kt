/*
 * This activity keeps a local list of saved posts. When it comes to the foreground it reads the
 * clipboard, and if the clipboard holds a matching post link, FetchPostTask downloads the page,
 * extracts the embedded JSON and writes one Post row plus one PostChild row per media item into
 * PostDatabase. After every fetch, dataLoadTask reloads all child rows, each joined with its
 * post's owner fields, into the items list that PostAdapter shows. Swiping a row removes it from
 * the adapter and the database, and a snackbar offers an undo that puts it back. When storage
 * permission is already granted, onCreate first moves files from the older folder layout into the
 * current one.
 */
package com.zalvotor.instantsave

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.doAsync
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate and dereferenced with !! by both tasks and the swipe handler, so none
     * of them may run before onCreate.
     */
    var mDb: PostDatabase? = null
    var postAdapter: PostAdapter? = null
    /**
     * The same list object is handed to PostAdapter, so dataLoadTask changes what is shown by
     * editing this list in place and then notifying the adapter.
     */
    var items: MutableList<PostChild> = ArrayList()
    private val mUiHandler = Handler()

    /**
     * onStart runs on every return to the foreground, so a link left on the clipboard is fetched
     * again each time; FetchPostTask skips posts whose id is already stored.
     */
    override fun onStart() {
        super.onStart()
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (clipboard.primaryClip != null)
        {
            // Only the first clip item is read; any further items are ignored.
            val item = clipboard.primaryClip!!.getItemAt(0)
            val copiedText = item.coerceToText(this)

                if (copiedText != null) {
                    Log.d("TEST", "ClipboardUtils:fromClipboard:*/*: $copiedText")
                    val text = copiedText.toString()
                    if (!TextUtils.isEmpty(text) && URLUtil.isValidUrl(text)) {
                        if (text.contains("www.instagram.com"))
                        {
                            FetchPostTask().execute(text)
                        }
                    }
                }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val context: Context = this
        // The migration runs only when permission was granted before this launch; on the launch
        // that shows the request dialog, it waits until the next onCreate.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Move files saved by the old folder layout into the current one
            val srcDirectory1 = Environment.getExternalStorageDirectory().toString() + File.separator + "Insta Save/Image"
            val srcDirectory2 = Environment.getExternalStorageDirectory().toString() + File.separator + "Insta Save/Video"
            val dstDirectory = Environment.getExternalStorageDirectory().toString() + File.separator + "Instant Save"
            // Each old folder moves as a named subfolder, because copyFileOrDirectory places src
            // under dst using src.name, so Insta Save/Image becomes Instant Save/Image.
            if(File(srcDirectory1).exists()){
                copyFileOrDirectory(srcDirectory1, dstDirectory)
            }
            if(File(srcDirectory2).exists()){
                copyFileOrDirectory(srcDirectory2, dstDirectory)

            }

        } else {
            // The result is not awaited here; the rest of onCreate continues whether or not the
            // user grants access.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)

        }
        MobileAds.initialize(context, resources.getString(R.string.app_id))

        val request = AdRequest.Builder().build()

        adView.loadAd(request)

        // The database has to be set before dataLoadTask is started below, because that task reads
        // it through !!.
        mDb = PostDatabase.getInstance(context)
        recycleView.layoutManager = LinearLayoutManager(context)
        postAdapter = PostAdapter(this, items)
        recycleView.adapter = postAdapter

        val swipeHandler = object : SwipeToDeleteCallback(context) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val adapter = recycleView.adapter as PostAdapter
                recycleView.recycledViewPool.clear()
                // The removed item and its position are kept so that the undo action can put the
                // same object back at the same place.
                val item = adapter.removeItem(viewHolder.layoutPosition)
                val layoutPosition = viewHolder.layoutPosition

                Log.d("position", "" + layoutPosition)
                // The row is deleted off the main thread, keyed by the item's id.
                doAsync {
                    mDb!!.postChildDao().deleteById(item.id)
                }
                val snackbar = Snackbar.make(rootView, "Post deleted", Snackbar.LENGTH_LONG)
                // Undo restores the item in the adapter and inserts the same PostChild, with its
                // existing id, back into the database.
                snackbar.setAction("UNDO") {
                    recycleView.recycledViewPool.clear()
                    adapter.restoreItem(item, layoutPosition)
                    doAsync {
                        mDb!!.postChildDao().insert(item)
                    }
                }
                snackbar.setActionTextColor(Color.YELLOW)
                snackbar.show()
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recycleView)

        // First load of the saved list; later reloads are triggered by
        // FetchPostTask.onPostExecute.
        dataLoadTask().execute()
        // The label is visible only while the list is empty; tapping it opens the guide and
        // finishes this activity, so back does not return here.
        txtLabel.setOnClickListener {
            val intent = Intent(applicationContext, GuideActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_instagram -> {
                try {
                    // getLaunchIntentForPackage returns null when the app is not installed;
                    // turning that into NameNotFoundException sends it to the same catch, and the
                    // tap then does nothing.
                    val intent: Intent = packageManager.getLaunchIntentForPackage("com.instagram.android")
                        ?: throw PackageManager.NameNotFoundException()
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    startActivity(intent)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                return true
            }

            R.id.action_rate -> {
                // This uses the store app's market scheme; if no app handles it, the catch below
                // opens the same page through a web URL.
                val rateIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                rateIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                try {
                    startActivity(rateIntent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }

                return true
            }

            R.id.action_share -> {
                val sendIntent = ShareCompat.IntentBuilder.from(this)
                    .setType("text/plain")
                    .setText("https://play.google.com/store/apps/details?id=$packageName")
                    .intent
                // The chooser is only started when some activity can receive the intent, which
                // avoids ActivityNotFoundException.
                if (sendIntent.resolveActivity(packageManager) != null) {
                    startActivity(sendIntent)
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Moves src into dstDir/src.name, recursing into directories. Example: for Insta Save/Image
     * holding a.jpg, the recursive call copies Image/a.jpg into Instant Save/Image/a.jpg. A
     * directory is deleted after its children, and File.delete removes a directory only when it is
     * empty, so a child that failed to move keeps its folder in place. Exceptions are logged and
     * not rethrown.
     */
    fun copyFileOrDirectory(srcDir: String, dstDir: String) {

        try {
            val src = File(srcDir)
            val dst = File(dstDir, src.name)
            if (src.isDirectory) {

                val files = src.list()
                val filesLength = files.size
                for (i in 0 until filesLength) {
                    val src1 = File(src, files[i]).path
                    val dst1 = dst.path
                    copyFileOrDirectory(src1, dst1)

                }
                src.delete()

            } else {
                copyFile(src, dst)

            }
        } catch (e: Exception) {

            e.printStackTrace()

        }

    }

    fun copyFile(sourceFile: File, destFile: File) {

        // Parent folders are created first so the new file can be created inside them.
        if (!destFile.parentFile.exists()) destFile.parentFile.mkdirs()

        // An existing destination is not skipped; FileOutputStream truncates it and the source
        // content replaces it.
        if (!destFile.exists()) {
            destFile.createNewFile()
        }

        var source: FileChannel? = null
        var destination: FileChannel? = null
        // Set only after transferFrom returns, so the finally block deletes the source only after
        // a completed transfer.
        var copied = false

        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            destination!!.transferFrom(source, 0, source!!.size())
            copied = true

        } finally {
            // Both channels are closed even when the transfer throws; the exception then reaches
            // copyFileOrDirectory's catch.
            if (source != null) {
                source.close()
            }
            if (destination != null) {
                destination.close()
            }
            // The source is removed only once its content has been copied
            if (copied) {
                sourceFile.delete()
            }
        }
    }

    /**
     * Builds the display list on a background thread and swaps it into items on the main thread.
     */
    inner class dataLoadTask : AsyncTask<String, Void, List<PostChild>>() {
        override fun doInBackground(vararg p0: String?): MutableList<PostChild> {
            // The rows are read into a new list here; onPostExecute puts them into the list the
            // adapter shows, on the main thread, and tells the adapter.
            val loaded = ArrayList<PostChild>()

            // One query loads all posts, then one more query per post loads its children.
            var posts = mDb!!.postDao().getAll()
            for (post in posts) {
                for (child in mDb!!.postChildDao().getByPostId(post.postId)) {
                    // The owner fields are set on a copy rather than on the row object the DAO
                    // returned.
                    val newChild = child.copy()
                        newChild.ownerName = post.ownerName
                        newChild.ownerProfilePicUrl = post.ownerProfilePicUrl
                        loaded.add(newChild)
                }
            }

            return loaded
        }

        /**
         * doInBackground always returns a list, so result!! holds; clear plus addAll replaces the
         * content without replacing the list object the adapter holds.
         */
        override fun onPostExecute(result: List<PostChild>?) {
            items.clear()
            items.addAll(result!!)
            if (items != null && items.size != 0) {
                txtLabel.visibility = View.GONE
                postAdapter!!.notifyDataSetChanged()
            } else {
                txtLabel.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fetches a post page, stores any new post and its media, and then triggers a reload of the
     * list.
     */
    inner class FetchPostTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            progressBar.visibility = View.VISIBLE
        }

        /**
         * Returns the page body, or null on any exception; the result only drives onPostExecute,
         * which reloads either way.
         */
        override fun doInBackground(vararg p0: String?): String? {
            try {
                // The URL is requested twice: once for the raw body that is returned, and once for
                // the parsed document searched below.
                val response = Jsoup.connect(p0[0]).method(Connection.Method.GET).execute()
                val html = response.body()

                val doc = Jsoup.connect(p0[0]).get()

                val scripts = doc.select("script")
                for (element in scripts) {
                    // Only the script that contains the shared-data assignment is parsed.
                    if (element.toString().contains("window._sharedData =")) {
                        // found

                        val elementString = element.toString()

                        // The JSON spans from the first { to the last }, so for window._sharedData
                        // = {...}; the leading assignment and the trailing semicolon are cut off.
                        val start = elementString.indexOf("{")
                        val end = elementString.lastIndexOf("}") + 1

                        val result = elementString.substring(start, end)

                        // Parsing with JSONObject first fails fast on malformed text, then Gson
                        // maps the normalised string onto JsonRoot.
                        val jobject = JSONObject(result)

                        val gson = Gson()
                        val root = gson.fromJson(jobject.toString(), JsonRoot::class.java);

                        for (postPage in root.entryData.postPage) {
                            // A post whose id is already stored is skipped entirely. The string id
                            // is turned into a Long, and non-numeric text throws
                            // NumberFormatException, which the outer catch logs.
                            if(mDb!!.postDao().getByPostId(postPage.graphql.shortcodeMedia.id.toLong()).size <= 0) {
                                val post = Post()
                                post.postId = postPage.graphql.shortcodeMedia.id.toLong()
                                post.shareUrl = p0[0]!!
                                post.ownerId = postPage.graphql.shortcodeMedia.owner.id.toLong()
                                post.ownerName = postPage.graphql.shortcodeMedia.owner.username
                                post.ownerProfilePicUrl = postPage.graphql.shortcodeMedia.owner.profilePicUrl
                                // A post with sidecar children gets one PostChild per edge;
                                // otherwise one PostChild is built from the post itself.
                                if (postPage.graphql.shortcodeMedia.edgeSidecarToChildren != null) {
                                    mDb!!.postDao().insert(post)
                                    for (edge in postPage.graphql.shortcodeMedia.edgeSidecarToChildren.edges) {
                                        val child = PostChild()
                                        child.postId = post.postId
                                        // The first display resource supplies the image URL; an
                                        // empty resource list throws and ends the whole fetch.
                                        child.displayUrl = edge.node.displayResources[0].src

                                        // Video children keep displayUrl as the preview image and
                                        // also store videoUrl.
                                        if (edge.node.isVideo) {
                                            child.isVideo = true
                                            child.videoUrl = edge.node.videoUrl
                                        }
                                        mDb!!.postChildDao().insert(child)
                                        println("TEST childern: " + edge.node.displayUrl)
                                    }
                                } else {
                                    mDb!!.postDao().insert(post)
                                    var child = PostChild()
                                    child.postId = post.postId
                                    child.displayUrl = postPage.graphql.shortcodeMedia.displayResources[0].src
                                    if (postPage.graphql.shortcodeMedia.isVideo) {
                                        child.isVideo = true
                                        child.videoUrl = postPage.graphql.shortcodeMedia.videoUrl
                                    }
                                    mDb!!.postChildDao().insert(child)
                                    println("TEST image : " + postPage.graphql.shortcodeMedia.displayUrl)
                                }
                                println("TEST Owner name : " + postPage.graphql.shortcodeMedia.owner.username)
                                println("TEST Owner image : " + postPage.graphql.shortcodeMedia.owner.profilePicUrl)
                            }
                        }
                        println("JSON : $jobject")
                    }
                }

                return html

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * The progress bar is hidden and the list is reloaded whether the fetch succeeded or not.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            progressBar.visibility = View.GONE
            dataLoadTask().execute()
        }
    }

    /**
     * Releases the shared database instance obtained in onCreate.
     */
    override fun onDestroy() {
        PostDatabase.destroyInstance()
        super.onDestroy()

    }
}
