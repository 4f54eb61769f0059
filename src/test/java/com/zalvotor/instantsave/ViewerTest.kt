/*
 * Opens ImageActivity and VideoActivity straight from an intent carrying a URL extra, then drives
 * their download, share and repost menu items. The checks cover what each viewer shows, each
 * item's toast, the saved bytes, the shared intents and the storage permission request, and that
 * Up and Back finish the viewer. open builds each activity through setup. pick fills its menu,
 * checks that the three items appear in order, and then selects one.
 */
package com.zalvotor.instantsave

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.VideoView
import com.github.piasy.biv.view.BigImageView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView

/** ImageActivity and VideoActivity: what they show, their menus, and how they are left. */
@RunWith(RobolectricTestRunner::class)
class ViewerTest : AppTest() {
    /**
     * The extra key must be the one the viewer reads, imageUrl or videoUrl;
     * backAndUpLeaveTheViewers passes x, so those viewers start without any URL.
     */
    private fun <T : Activity> open(type: Class<T>, extra: String, url: String): T =
        Robolectric.buildActivity(type, Intent(app, type).putExtra(extra, url)).setup().get()

    /** Inflates the activity's menu as its action bar does and picks an item from it. */
    private fun Activity.pick(item: Int) {
        // The menu is filled by calling onCreateOptionsMenu on a RoboMenu directly, and the item
        // ids and their order are asserted before anything is selected.
        val menu = RoboMenu(this)
        onCreateOptionsMenu(menu)
        assertEquals(listOf(R.id.action_download, R.id.action_share, R.id.action_repost),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        // onOptionsItemSelected must return true, showing that the activity handled the item
        // itself.
        assertTrue(onOptionsItemSelected(menu.findItem(item)))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picture for real, as a device does
    fun imageViewerShowsThePictureAndSavesSharesAndRepostsIt() {
        grantStorage()
        val viewer = open(ImageActivity::class.java, "imageUrl", pictureUrl("i1.png"))
        val image = viewer.findViewById<BigImageView>(R.id.bigImageView)
        // currentImageFile stays null until the picture has been fetched, so the test waits for it
        // before comparing its bytes with picture.
        waitFor { image.currentImageFile != null }
        assertArrayEquals(picture, image.currentImageFile.readBytes())
        val canvas = Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        // Each poll draws the inner view into a throwaway 100×100 bitmap, giving it a draw pass,
        // until it reports the picture loaded.
        waitFor { image.ssiv.draw(canvas); image.ssiv.isImageLoaded }
        assertNotNull(viewer.findViewById<AdView>(R.id.adView2))

        val file = saved("Image", "i1.png")
        assertEquals("Download Image Successfully", toastAfter { viewer.pick(R.id.action_download) })
        assertArrayEquals(picture, file.readBytes())
        assertSharesAndReposts(viewer, { viewer.pick(R.id.action_share) }, { viewer.pick(R.id.action_repost) }, "image/jpeg", file, picture)
    }

    @Test
    fun videoPlayerPlaysTheVideoAndSharesItOnceDownloaded() {
        grantStorage()
        val url = videoUrl("p1.mp4")
        val player = open(VideoActivity::class.java, "videoUrl", url)
        val view = shadowOf(player.findViewById<VideoView>(R.id.videoView1))
        assertEquals(url, view.videoPath)
        // START means start was called on the VideoView after its path was set.
        assertEquals(ShadowVideoView.START, view.currentVideoState)
        assertNotNull(player.findViewById<AdView>(R.id.adView2))

        val file = saved("Video", "p1.mp4")
        assertEquals("Please Download First.", toastAfter { player.pick(R.id.action_share) })
        assertEquals("Please Download First.", toastAfter { player.pick(R.id.action_repost) })
        val message = toastAfter {
            player.pick(R.id.action_download)
            assertEquals(ProgressDialog::class.java, ShadowDialog.getLatestDialog().javaClass)
        }
        assertEquals("Downloaded Successfully", message)
        assertArrayEquals(video, file.readBytes())
        assertSharesAndReposts(player, { player.pick(R.id.action_share) }, { player.pick(R.id.action_repost) }, "video/*", file, video)
    }

    @Test
    fun videoThatCannotBeFetchedReportsAFailure() {
        grantStorage()
        val player = open(VideoActivity::class.java, "videoUrl", "$base/media/missing.mp4")
        assertEquals("Something went wrong", toastAfter { player.pick(R.id.action_download) })

        // This player is opened before p4.mp4 is added to cut, so only its download sees the
        // change. Afterwards no file may be saved, and sharing still asks for the download.
        val broken = open(VideoActivity::class.java, "videoUrl", videoUrl("p4.mp4"))
        cut += "/media/p4.mp4"
        assertEquals("Something went wrong", toastAfter { broken.pick(R.id.action_download) })
        assertFalse(saved("Video", "p4.mp4").exists())
        assertEquals("Please Download First.", toastAfter { broken.pick(R.id.action_share) })
    }

    @Test
    fun pictureThatCannotBeFetchedReportsAFailure() {
        grantStorage()
        val viewer = open(ImageActivity::class.java, "imageUrl", "$base/media/missing.png")
        // With the picture unreachable, share and repost fail the same way as download.
        for (item in listOf(R.id.action_download, R.id.action_share, R.id.action_repost)) {
            assertEquals("Something went wrong", toastAfter { viewer.pick(item) })
        }
    }

    @Test
    fun linksWithASlashInTheirQueryAreSavedUnderTheirName() {
        grantStorage()
        // The query holds a slash, so the text after the last slash of the whole link is x. The
        // saved files must still be named i3.png and p5.mp4, taken from the path before the query.
        val viewer = open(ImageActivity::class.java, "imageUrl", pictureUrl("i3.png") + "&from=/p/x")
        val file = saved("Image", "i3.png")
        assertEquals("Download Image Successfully", toastAfter { viewer.pick(R.id.action_download) })
        assertArrayEquals(picture, file.readBytes())
        assertSharesAndReposts(viewer, { viewer.pick(R.id.action_share) }, { viewer.pick(R.id.action_repost) }, "image/jpeg", file, picture)

        val player = open(VideoActivity::class.java, "videoUrl", videoUrl("p5.mp4") + "?from=/p/x")
        assertEquals("Downloaded Successfully", toastAfter { player.pick(R.id.action_download) })
        player.pick(R.id.action_share)
        // The chooser started by share must carry the video type and the saved p5.mp4 with the
        // video bytes.
        assertSharesFile(chooserFrom(player), "video/*", saved("Video", "p5.mp4"), video)
    }

    @Test
    fun withoutStoragePermissionTheMenusOnlyAskForIt() {
        for (viewer in listOf(open(ImageActivity::class.java, "imageUrl", pictureUrl("i2.png")),
                open(VideoActivity::class.java, "videoUrl", videoUrl("p2.mp4")))) {
            for (item in listOf(R.id.action_download, R.id.action_share, R.id.action_repost)) {
                val before = shadowOf(viewer).lastRequestedPermission
                viewer.pick(item)
                // The identity check against the previous request shows that each pick made a new
                // request rather than reusing one left over.
                assertTrue(before !== shadowOf(viewer).lastRequestedPermission)
                assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    shadowOf(viewer).lastRequestedPermission.requestedPermissions.toList())
            }
        }
        // The folder two levels above the file that would have been saved must not exist, so no
        // pick created anything.
        assertFalse(saved("Image", "i2.png").parentFile!!.parentFile!!.exists())
    }

    @Test
    fun backAndUpLeaveTheViewers() {
        for (type in listOf(ImageActivity::class.java, VideoActivity::class.java)) {
            val byUp = open(type, "x", "")
            // android.R.id.home is the Up button's item id; handling it must return true and
            // finish the viewer.
            assertTrue(byUp.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(android.R.id.home)))
            assertTrue(byUp.isFinishing)
            val byBack = open(type, "x", "")
            byBack.onBackPressed()
            assertTrue(byBack.isFinishing)
        }
    }
}
