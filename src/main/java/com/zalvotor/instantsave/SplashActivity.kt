/*
 * Shows a splash layout, then after a delay opens GuideActivity on first launch and MainActivity
 * afterwards. onCreate schedules mRunnable on a Handler, and onDestroy removes it, so a splash
 * closed before the delay never opens the next screen.
 */
package com.zalvotor.instantsave

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler

class SplashActivity : Activity() {

    private var mDelayHandler: Handler? = null
    /**
     * Delay in milliseconds, so 3000 is three seconds.
     */
    private val SPLASH_DELAY: Long = 3000

    internal val mRunnable: Runnable = Runnable {

        if (!isFinishing) {
            var prefs: SharedPreferences = getSharedPreferences(
                    "com.zalvotor.instasave.pref", Context.MODE_PRIVATE)
            // A missing is_first key reads as true, so a fresh install sees the guide. The flag is
            // then saved as false, so later launches go to MainActivity.
            if (prefs.getBoolean("is_first", true)) {
                var intent = Intent(applicationContext, GuideActivity::class.java)
                startActivity(intent)
                finish()
                var editor = prefs.edit()
                editor.putBoolean("is_first", false)
                editor.apply()
            } else {
                var intent = Intent(applicationContext, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // A Handler made here is bound to the main thread's looper, so mRunnable runs on the UI
        // thread.
        mDelayHandler = Handler()
        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
    }

    public override fun onDestroy() {
        if (mDelayHandler != null) {
            mDelayHandler!!.removeCallbacks(mRunnable)
        }

        super.onDestroy()
    }



}
