/*
 * Checks two pieces of background wiring. DbWorkerThread must run every task posted to it on its
 * own thread, in the order posted. Glide must pick up MyAppGlideModule through
 * GeneratedAppGlideModuleImpl, together with the OkHttp loader.
 */
package com.zalvotor.instantsave

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackgroundTest : AppTest() {
    @Test
    fun workerThreadRunsEachPostedTaskOnItself() {
        val worker = DbWorkerThread("worker").apply { start() }
        // Each task records its order number and the thread that ran it.
        val ran = LinkedBlockingQueue<Pair<Int, Thread>>()
        // postTask works once the started thread has prepared its looper.
        while (true) {
            try {
                worker.postTask(Runnable { ran.add(1 to Thread.currentThread()) })
                break
            } catch (notYet: UninitializedPropertyAccessException) {
                Thread.sleep(5)
            }
        }
        worker.postTask(Runnable { ran.add(2 to Thread.currentThread()) })
        for (task in 1..2) {
            // poll waits up to 5 seconds; a task that never runs yields null, and the !! fails the
            // test.
            val (order, thread) = ran.poll(5, TimeUnit.SECONDS)!!
            assertSame(worker, thread)
            assertEquals(task, order)
        }
        worker.quit()
    }

    @Test
    fun glideModuleIsRegisteredThroughTheGeneratedModule() {
        // Built through its Context constructor with access checks switched off, so the
        // appGlideModule field it wraps can be read.
        val generated = Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl")
            .getDeclaredConstructor(Context::class.java).apply { isAccessible = true }.newInstance(app)
        val module = generated.javaClass.getDeclaredField("appGlideModule").apply { isAccessible = true }.get(generated)
        assertTrue(module is MyAppGlideModule)
        // The generated module also brings in the OkHttp integration that Glide then loads through.
        assertTrue(Glide.get(app).registry.getModelLoaders(GlideUrl(base)).any { it is OkHttpUrlLoader })
    }
}
