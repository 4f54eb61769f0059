package com.zalvotor.instantsave

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * What the tests share: a local HTTP server on 127.0.0.1 that serves post pages and their media
 * under links that carry www.instagram.com in their path, and the app's singletons reset per test.
 */
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = HashMap<String, Pair<String, ByteArray>>()
    val base get() = "http://127.0.0.1:${server.address.port}"
    val picture: ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
    val video = ByteArray(5000) { it.toByte() }
    /** While set, the server holds every answer until the test counts it down. */
    var hold: CountDownLatch? = null
    /** Paths whose answer breaks off halfway, as a dropped connection does. */
    val cut = HashSet<String>()

    @Before
    fun setUp() {
        PostDatabase.destroyInstance()
        server.createContext("/") { exchange ->
            hold?.await()
            val file = files[exchange.requestURI.path]
            if (file == null) {
                exchange.sendResponseHeaders(404, -1)
            } else if (exchange.requestURI.path in cut) {
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.write(file.second, 0, file.second.size / 2)
                exchange.responseBody.flush()
                throw IOException("cut")
            } else {
                exchange.responseHeaders.add("Content-Type", file.first)
                exchange.sendResponseHeaders(200, file.second.size.toLong())
                exchange.responseBody.write(file.second)
            }
            exchange.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        Glide.tearDown()
        // FileProvider keeps its roots in a static cache, and each test has its own storage.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        PostDatabase.destroyInstance()
    }

    fun serve(path: String, type: String, body: ByteArray): String {
        files[path] = type to body
        return base + path
    }

    fun pictureUrl(name: String) = serve("/media/$name", "image/png", picture) + "?size=640"

    fun videoUrl(name: String) = serve("/media/$name", "video/mp4", video)

    /** Serves a post page whose script sets window._sharedData to the given shortcode_media. */
    fun postLink(name: String, media: String): String = serve(
        "/www.instagram.com/p/$name/", "text/html",
        ("<html><head><script type=\"text/javascript\">window._sharedData = " +
            "{\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":$media}}]}};" +
            "</script></head><body></body></html>").toByteArray()
    )

    /** A shortcode_media JSON object; children, when given, make it a sidecar post. */
    fun media(id: Long, owner: String, display: String, videoUrl: String? = null, children: List<String>? = null): String {
        val sidecar = children?.let { ",\"edge_sidecar_to_children\":{\"edges\":[${it.joinToString(",") { node -> "{\"node\":$node}" }}]}" } ?: ""
        return "{\"id\":\"$id\",\"display_url\":\"$display\",\"display_resources\":[{\"src\":\"$display\"}]," +
            "\"is_video\":${videoUrl != null},\"video_url\":\"${videoUrl ?: ""}\"," +
            "\"owner\":{\"id\":\"42\",\"username\":\"$owner\",\"profile_pic_url\":\"${pictureUrl("$owner.png")}\"}$sidecar}"
    }

    fun copyToClipboard(text: String) {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("link", text))
    }

    fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun installInstagram() {
        val component = ComponentName("com.instagram.android", "com.instagram.android.Main")
        val packageManager = shadowOf(app.packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    fun post(id: Long, owner: String) = Post(null, id, "$base/www.instagram.com/p/$id/", 42, owner, pictureUrl("$owner.png"))

    fun child(postId: Long, display: String, videoUrl: String = "") =
        PostChild(null, postId, display, videoUrl.isNotEmpty(), videoUrl, "", "")

    /** Stores a post and its children as the app does, off the main thread as Room asks. */
    fun store(post: Post, vararg children: PostChild) = onBackground {
        val db = PostDatabase.getInstance(app)!!
        db.postDao().insert(post)
        children.forEach { db.postChildDao().insert(it) }
    }

    fun storedChildren(): List<PostChild> = onBackground { PostDatabase.getInstance(app)!!.postChildDao().getAll() }

    fun <T> onBackground(task: () -> T): T = Executors.newSingleThreadExecutor().submit(task).get()

    /** Does what the user does and returns the text of the toast that it brings, once shown. */
    fun toastAfter(action: () -> Unit): String {
        val shown = ShadowToast.shownToastCount()
        action()
        waitFor { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Waits for the chooser that the activity starts and returns the intent it offers. */
    fun chooserFrom(activity: Activity): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Checks that a shared intent hands over the saved file through the app's FileProvider. */
    fun assertSharesFile(intent: Intent, type: String, file: File, content: ByteArray) {
        assertEquals(type, intent.type)
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.zalvotor.instantsave.fileprovider", uri.authority)
        assertArrayEquals(content, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        assertArrayEquals(content, file.readBytes())
    }

    /** Shares the saved file, then reposts it: first without Instagram installed, then with it. */
    fun assertSharesAndReposts(activity: Activity, share: () -> Unit, repost: () -> Unit, type: String, file: File, content: ByteArray) {
        share()
        assertSharesFile(chooserFrom(activity), type, file, content)
        assertEquals("Not installed instagram app.", toastAfter(repost))
        installInstagram()
        repost()
        val intent = chooserFrom(activity)
        assertEquals("com.instagram.android", intent.`package`)
        assertSharesFile(intent, type, file, content)
    }

    fun saved(folder: String, name: String) = File(Environment.getExternalStorageDirectory(), "Instant Save/$folder/$name")

    /** Runs the main looper until the app's background work has brought about the condition. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}
