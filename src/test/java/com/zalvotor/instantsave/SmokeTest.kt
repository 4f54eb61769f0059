package com.zalvotor.instantsave

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun splash() {
        val c = Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(c.get()).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, next.component!!.className)
        Robolectric.buildActivity(GuideActivity::class.java).setup()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
