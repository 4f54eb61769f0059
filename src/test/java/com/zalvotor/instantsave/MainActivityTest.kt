/*
 * Tests the main screen against the local server and a real Room database. It covers listing saved
 * posts, turning a copied post link into stored rows, swiping rows away with undo, the options
 * menu, opening a row's picture or video, and moving downloads out of the old folders. Most checks
 * use waitFor, which keeps running the main looper until the app's background work shows up in the
 * activity's items and views.
 */
package com.zalvotor.instantsave

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MainActivityTest : AppTest() {
    /** Starts the main screen; the storage permission request it makes without the grant is set aside. */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(it).clearNextStartedActivities() }

    /**
     * True once the progress bar is gone and both the adapter and the laid-out rows count exactly
     * as many entries as items holds.
     */
    private fun MainActivity.shown(): Boolean =
        findViewById<View>(R.id.progressBar).visibility == View.GONE &&
            findViewById<RecyclerView>(R.id.recycleView).run { adapter!!.itemCount == items.size && childCount == items.size }

    /**
     * The !! fails if the row at that position is not laid out.
     */
    private fun MainActivity.row(position: Int): View =
        findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun savedListShowsEveryChildWithItsOwnerNewestPostFirst() {
        store(post(1, "alice"), child(1, pictureUrl("a1.png")))
        store(post(2, "bob"), child(2, pictureUrl("b1.png")), child(2, pictureUrl("b2.png"), videoUrl("b2.mp4")))
        val main = launch()
        waitFor { main.items.size == 3 && main.shown() }
        // bob's post was stored later, so its children come first, in the order they were stored.
        assertEquals(listOf("bob", "bob", "alice"), main.items.map { it.ownerName })
        assertEquals(View.GONE, main.findViewById<View>(R.id.txtLabel).visibility)
        assertEquals("bob", main.row(0).findViewById<TextView>(R.id.txtOwnerName).text)
        assertEquals(View.GONE, main.row(0).findViewById<View>(R.id.imgPlay).visibility)
        for (picture in listOf(R.id.imgPost, R.id.imgOwnerPic)) {
            val view = main.row(0).findViewById<ImageView>(picture)
            // Each picture shows the launcher icon until its image loads from the local server.
            waitFor { shadowOf(view.drawable).createdFromResId != R.mipmap.ic_launcher }
        }
        assertEquals(View.VISIBLE, main.row(1).findViewById<View>(R.id.imgPlay).visibility)
    }

    @Test
    fun reloadChangesTheListOnlyOnTheMainThread() {
        store(post(1, "alice"), child(1, pictureUrl("a1.png")))
        val main = launch()
        waitFor { main.items.size == 1 && main.shown() }
        store(post(2, "bob"), child(2, pictureUrl("b1.png")))
        // get waits only for the background part; the new result reaches items on the main thread,
        // which waitFor runs next, so items still holds just alice here.
        main.dataLoadTask().execute().get()
        assertEquals(listOf("alice"), main.items.map { it.ownerName })
        waitFor { main.items.size == 2 && main.shown() }
    }

    @Test
    fun emptyListShowsTheLabelThatOpensTheGuide() {
        val main = launch()
        val label = main.findViewById<TextView>(R.id.txtLabel)
        waitFor { label.visibility == View.VISIBLE }
        label.performClick()
        assertEquals(GuideActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun copiedLinkToAVideoPostStoresItOnce() {
        val link = postLink("v1", media(11, "carol", pictureUrl("c.png"), videoUrl("c.mp4")))
        copyToClipboard(link)
        // The server holds every answer, so the screen must still show its progress bar after
        // setup.
        hold = CountDownLatch(1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.progressBar).visibility)
        hold!!.countDown()
        waitFor { main.items.size == 1 && main.shown() }
        // single asserts there is exactly one post row for id 11.
        val stored = onBackground { PostDatabase.getInstance(app)!!.postDao().getByPostId(11) }.single()
        assertEquals(link, stored.shareUrl)
        assertEquals("carol", stored.ownerName)
        // media gives the owner a profile picture named after the owner, served at this URL.
        assertEquals(pictureUrl("carol.png"), stored.ownerProfilePicUrl)
        val child = storedChildren().single()
        assertEquals(pictureUrl("c.png"), child.displayUrl)
        assertTrue(child.isVideo)
        assertEquals(videoUrl("c.mp4"), child.videoUrl)

        // Coming back to the screen with the same link still on the clipboard must not store it a
        // second time.
        controller.pause().stop().restart().start().resume()
        waitFor { main.shown() }
        assertEquals(1, storedChildren().size)
        assertEquals(1, main.items.size)
    }

    @Test
    fun copiedLinkToASidecarPostStoresOneChildPerEdge() {
        val nodes = listOf(
            "{\"display_resources\":[{\"src\":\"${pictureUrl("s1.png")}\"}],\"is_video\":false}",
            "{\"display_resources\":[{\"src\":\"${pictureUrl("s2.png")}\"}],\"is_video\":true,\"video_url\":\"${videoUrl("s2.mp4")}\"}"
        )
        copyToClipboard(postLink("s", media(12, "dave", pictureUrl("cover.png"), children = nodes)))
        val main = launch()
        waitFor { main.items.size == 2 && main.shown() }
        val children = storedChildren()
        // One child per edge, in edge order; the cover picture passed as display_url is not stored
        // as a child.
        assertEquals(listOf(pictureUrl("s1.png"), pictureUrl("s2.png")), children.map { it.displayUrl })
        assertEquals(listOf(false, true), children.map { it.isVideo })
        assertEquals(videoUrl("s2.mp4"), children[1].videoUrl)
        assertEquals(listOf(12L, 12L), children.map { it.postId })
    }

    @Test
    fun otherClipboardTextOrAPageWithoutTheDataStoresNothing() {
        val plain = serve("/www.instagram.com/p/plain/", "text/html", "<html><script>var a = {};</script></html>".toByteArray())
        val elsewhere = postLink("x", media(13, "erin", pictureUrl("x.png"))).replace("www.instagram.com", "example")
        for (text in listOf("not a link www.instagram.com", elsewhere, plain)) {
            copyToClipboard(text)
            val main = launch()
            waitFor { main.shown() && main.findViewById<View>(R.id.txtLabel).visibility == View.VISIBLE }
            assertTrue(storedChildren().isEmpty())
        }
    }

    @Test
    fun swipedRowIsDeletedAndUndoPutsItBack() {
        store(post(1, "alice"), child(1, pictureUrl("a1.png")))
        store(post(2, "bob"), child(2, pictureUrl("b1.png")))
        val main = launch()
        waitFor { main.items.size == 2 && main.shown() }
        val list = main.findViewById<RecyclerView>(R.id.recycleView)
        // ItemTouchHelper attaches itself to the list as its first item decoration; its callback
        // sits in the private mCallback field.
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        val holder = list.findViewHolderForAdapterPosition(0)!!
        assertEquals(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
            callback.getMovementFlags(list, holder) shr 8 and 0xff)
        val removed = main.items[0]

        // Calling onSwiped directly removes the row without a touch gesture; items change at once,
        // the database only later.
        callback.onSwiped(holder, ItemTouchHelper.LEFT)
        assertEquals(listOf("alice"), main.items.map { it.ownerName })
        waitFor { storedChildren().none { it.id == removed.id } && main.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        assertEquals("Post deleted", main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertEquals("UNDO", main.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).text.toString())

        main.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // Undo puts bob back at the top, and the child returns to the database under its old id.
        assertEquals(listOf("bob", "alice"), main.items.map { it.ownerName })
        waitFor { storedChildren().any { it.id == removed.id } }
    }

    @Test
    fun menuOpensInstagramRatesAndSharesTheApp() {
        val main = launch()
        val menu = RoboMenu(main)
        main.onCreateOptionsMenu(menu)
        fun select(id: Int): Intent? {
            // Every item must report that it was handled; the started intent, if any, is returned.
            assertTrue(main.onOptionsItemSelected(menu.findItem(id)))
            return shadowOf(main).nextStartedActivity
        }
        val store = "play.google.com/store/apps/details?id=com.zalvotor.instantsave"

        assertNull(select(R.id.action_instagram))
        installInstagram()
        assertEquals("com.instagram.android", select(R.id.action_instagram)!!.component!!.packageName)

        // The app parameter hides the test's app property, hence this.app; CATEGORY_DEFAULT is
        // added because implicit intents only resolve to filters with that category.
        fun handle(app: String, filter: IntentFilter) = shadowOf(this.app.packageManager).run {
            addActivityIfNotPresent(ComponentName(app, "$app.Main"))
            addIntentFilterForActivity(ComponentName(app, "$app.Main"), filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // From here on, Robolectric refuses to start an activity that no registered filter
        // matches.
        shadowOf(app as Application).checkActivities(true)
        handle("com.example.browser", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
        // With only an http handler, the store page opens over http; once a market handler exists,
        // the market link is used instead.
        assertEquals(Uri.parse("http://$store"), select(R.id.action_rate)!!.data)
        handle("com.android.vending", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        assertEquals("market://details?id=com.zalvotor.instantsave", select(R.id.action_rate)!!.dataString)

        // No app handles text/plain sends yet, so nothing is started.
        assertNull(select(R.id.action_share))
        handle("com.example.chat", IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain") })
        val share = select(R.id.action_share)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the https store link, and the send intent is started directly rather
        // than through a chooser.
        assertEquals("https://$store", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun tappingARowOpensItsPictureOrVideo() {
        store(post(1, "alice"), child(1, pictureUrl("a1.png")))
        store(post(2, "bob"), child(2, pictureUrl("b1.png"), videoUrl("b1.mp4")))
        val main = launch()
        waitFor { main.items.size == 2 && main.shown() }

        // Row 0 is bob's video child: tapping its picture does nothing, and only the play button
        // opens VideoActivity.
        main.row(0).findViewById<View>(R.id.imgPost).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        main.row(0).findViewById<View>(R.id.imgPlay).performClick()
        val video = shadowOf(main).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        assertEquals(videoUrl("b1.mp4"), video.getStringExtra("videoUrl"))

        // Row 1 is alice's picture, which opens ImageActivity with its URL.
        main.row(1).findViewById<View>(R.id.imgPost).performClick()
        val image = shadowOf(main).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, image.component!!.className)
        assertEquals(pictureUrl("a1.png"), image.getStringExtra("imageUrl"))
    }

    @Test
    fun oldDownloadsMoveIntoTheNewFoldersOnlyWithPermission() {
        val root = Environment.getExternalStorageDirectory()
        // Files in the old Insta Save folders, which the app moves to Instant Save.
        val oldImage = File(root, "Insta Save/Image/p.jpg").apply { parentFile!!.mkdirs(); writeBytes(picture) }
        val oldVideo = File(root, "Insta Save/Video/v.mp4").apply { parentFile!!.mkdirs(); writeBytes(video) }

        val denied = launch()
        // Without the grant, the screen asks for WRITE_EXTERNAL_STORAGE and leaves the old files
        // where they are.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(denied).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(oldImage.exists() && oldVideo.exists())

        grantStorage()
        launch()
        assertArrayEquals(picture, File(root, "Instant Save/Image/p.jpg").readBytes())
        assertArrayEquals(video, File(root, "Instant Save/Video/v.mp4").readBytes())
        // After the move, the old Image and Video folders no longer exist.
        assertFalse(File(root, "Insta Save/Image").exists() || File(root, "Insta Save/Video").exists())
    }
}
