/*
 * Drives the start-up flow under Robolectric. After its delay, the splash screen opens the guide
 * on the first launch and the main screen afterward, recording the first launch in shared
 * preferences. The guide tests cover its two pages, the dot that marks the current page, and the
 * buttons that page back and forth or leave for the main screen.
 */
package com.zalvotor.instantsave

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * is_first is read with a default of true, so an unset key counts as a first launch.
     */
    private val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("com.zalvotor.instasave.pref", Context.MODE_PRIVATE)

    /**
     * Returns the class of the activity the splash opens once 3 seconds of main-looper time pass,
     * after checking it opened nothing right away and then finished itself.
     */
    private fun splashLeadsTo(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun firstLaunchShowsTheGuideOnceThenTheMainScreen() {
        assertEquals(GuideActivity::class.java.name, splashLeadsTo())
        // The first pass through the splash sets is_first to false, so the second pass goes to
        // MainActivity.
        assertFalse(prefs.getBoolean("is_first", true))
        assertEquals(MainActivity::class.java.name, splashLeadsTo())
    }

    @Test
    fun leavingTheSplashBeforeTheDelayStartsNothing() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The splash is destroyed before its delay runs out; afterward nothing is started and
        // is_first is still unset.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        assertTrue(prefs.getBoolean("is_first", true))
    }

    @Test
    fun guidePagesSwitchWithTheirDotsAndControls() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.viewPager)
        val dots = guide.findViewById<LinearLayout>(R.id.linearLayout)
        fun visible(id: Int) = guide.findViewById<View>(id).visibility == View.VISIBLE
        // Indexes of the dots whose drawable came from selecteditem_dot; a single entry means
        // exactly one page is marked.
        fun selectedDot() = (0 until dots.childCount).filter {
            shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.selecteditem_dot
        }

        assertFalse(guide.supportActionBar!!.isShowing)
        assertEquals(2, dots.childCount)
        assertEquals(listOf(0), selectedDot())
        assertTrue(visible(R.id.imgNext) && visible(R.id.txtSkip) && !visible(R.id.imgBack) && !visible(R.id.txtDone))
        assertEquals(listOf(Guide1Fragment::class.java, Guide2Fragment::class.java),
            guide.supportFragmentManager.fragments.map { it.javaClass })
        assertTrue(guide.supportFragmentManager.fragments.all { it.view != null })

        guide.findViewById<ImageView>(R.id.imgNext).performClick()
        // Idling the main looper lets the pager finish its page change before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(1), selectedDot())
        assertTrue(visible(R.id.imgBack) && visible(R.id.txtDone) && !visible(R.id.imgNext) && !visible(R.id.txtSkip))

        guide.findViewById<ImageView>(R.id.imgBack).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, pager.currentItem)
        assertEquals(listOf(0), selectedDot())
    }

    @Test
    fun skipAndDoneOpenTheMainScreenAndCloseTheGuide() {
        // Each button gets a fresh guide, so one click's finish does not affect the other.
        for (button in listOf(R.id.txtSkip, R.id.txtDone)) {
            val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
            guide.findViewById<TextView>(button).performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
            assertTrue(guide.isFinishing)
        }
    }
}
