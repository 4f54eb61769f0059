/*
 * Drives MainActivity under Robolectric and clicks the download, share and repost buttons of its
 * rows. Each click is checked for its toast, the saved file's bytes, the share and repost intents,
 * and the storage permission request. showRow stores alice's post, builds the activity and waits
 * for row 0, and tap clicks a button in the row at a given adapter position. Both use the main
 * field, so showRow must run before any tap.
 */
package com.zalvotor.instantsave

import android.Manifest
import android.app.ProgressDialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The download, share and repost buttons of the main screen's rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PostAdapterTest : AppTest() {
    private lateinit var main: MainActivity

    /** Opens the main screen with one row: the given picture, or a video beside it. */
    private fun showRow(picture: String, video: String = "") {
        store(post(1, "alice"), child(1, picture, video))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Forgets activities started while the screen came up, so the share and repost checks see
        // only the intents that the taps start.
        shadowOf(main).clearNextStartedActivities()
        // findViewHolderForAdapterPosition returns null for a row not yet laid out, and tap
        // dereferences it with !!, so row 0 is polled for first.
        waitFor { main.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(0) != null }
    }

    private fun tap(button: Int, position: Int = 0) = main.findViewById<RecyclerView>(R.id.recycleView)
        .findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(button).performClick()

    @Test
    fun pictureRowDownloadsSharesAndReposts() {
        grantStorage()
        showRow(pictureUrl("a1.png"))
        val file = saved("Image", "a1.png")

        assertEquals("Download Image Successfully", toastAfter { tap(R.id.imgDownload) })
        assertArrayEquals(picture, file.readBytes())
        // Share and repost then run with no saved copy on disk, which the picture row accepts; the
        // video row instead answers Please Download First.
        file.delete()

        assertSharesAndReposts(main, { tap(R.id.imgShare) }, { tap(R.id.imgRepost) }, "image/jpeg", file, picture)
    }

    @Test
    fun videoRowIsSharedAndRepostedOnlyOnceDownloaded() {
        grantStorage()
        showRow(pictureUrl("v1.png"), videoUrl("v1.mp4"))
        val file = saved("Video", "v1.mp4")

        assertEquals("Please Download First.", toastAfter { tap(R.id.imgShare) })
        assertEquals("Please Download First.", toastAfter { tap(R.id.imgRepost) })

        // The ProgressDialog must be the latest dialog while the download runs, and it must be
        // closed by the time the toast appears.
        val message = toastAfter {
            tap(R.id.imgDownload)
            assertEquals(ProgressDialog::class.java, ShadowDialog.getLatestDialog().javaClass)
        }
        assertEquals("Downloaded Successfully", message)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertArrayEquals(video, file.readBytes())

        assertSharesAndReposts(main, { tap(R.id.imgShare) }, { tap(R.id.imgRepost) }, "video/*", file, video)
    }

    @Test
    fun videoThatCannotBeFetchedReportsAFailure() {
        grantStorage()
        // bob's post is stored before showRow adds alice's, giving a second row at position 1, and
        // that row's video path is added to cut; row 0's video points at a path named missing.
        store(post(2, "bob"), child(2, pictureUrl("v4.png"), videoUrl("v4.mp4")))
        cut += "/media/v4.mp4"
        showRow(pictureUrl("v2.png"), "$base/media/missing.mp4")
        assertEquals("Something went wrong", toastAfter { tap(R.id.imgDownload) })

        assertEquals("Something went wrong", toastAfter { tap(R.id.imgDownload, 1) })
        // The failed download must leave no file behind, so sharing that row still asks for the
        // download first.
        assertFalse(saved("Video", "v4.mp4").exists())
        assertEquals("Please Download First.", toastAfter { tap(R.id.imgShare, 1) })
    }

    @Test
    fun pictureThatCannotBeFetchedReportsAFailure() {
        grantStorage()
        showRow("$base/media/missing.png")
        for (button in listOf(R.id.imgDownload, R.id.imgShare, R.id.imgRepost)) {
            assertEquals("Something went wrong", toastAfter { tap(button) })
        }
    }

    @Test
    fun linksWithASlashInTheirQueryAreSavedUnderTheirName() {
        grantStorage()
        // The query holds a slash, so the text after the last slash of the whole link is x. The
        // files must still be named a3.png and v5.mp4, taken from the path before the query.
        store(post(2, "bob"), child(2, pictureUrl("v5.png"), videoUrl("v5.mp4") + "?from=/p/x"))
        showRow(pictureUrl("a3.png") + "&from=/p/x")
        val file = saved("Image", "a3.png")
        assertEquals("Download Image Successfully", toastAfter { tap(R.id.imgDownload) })
        assertArrayEquals(picture, file.readBytes())
        assertSharesAndReposts(main, { tap(R.id.imgShare) }, { tap(R.id.imgRepost) }, "image/jpeg", file, picture)

        assertEquals("Downloaded Successfully", toastAfter { tap(R.id.imgDownload, 1) })
        tap(R.id.imgShare, 1)
        assertSharesFile(chooserFrom(main), "video/*", saved("Video", "v5.mp4"), video)
    }

    @Test
    fun withoutStoragePermissionTheButtonsOnlyAskForIt() {
        showRow(pictureUrl("a2.png"), videoUrl("v3.mp4"))
        for (button in listOf(R.id.imgDownload, R.id.imgShare, R.id.imgRepost)) {
            // Comparing against the previous request object proves that each click issued a fresh
            // request, rather than relying on one left by an earlier click.
            val before = shadowOf(main).lastRequestedPermission
            tap(button)
            assertNotSame(before, shadowOf(main).lastRequestedPermission)
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        }
        // Neither the file nor the folder two levels above it may exist, so no click created the
        // save location.
        assertFalse(saved("Video", "v3.mp4").parentFile!!.parentFile!!.exists())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
