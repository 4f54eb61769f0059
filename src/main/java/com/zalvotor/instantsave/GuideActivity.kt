/*
 * Shows a two-page guide in a ViewPager with a row of indicator dots and Back, Next, Skip and Done
 * controls, then opens MainActivity. onCreate sets the adapter before calling
 * setUiPageViewController, because that method reads the adapter's count to build the dots. The
 * page-change listener repaints every dot as unselected, then highlights the dot at the new
 * position. It also swaps the controls: page 0 shows Next and Skip, and any other page shows Back
 * and Done. Skip and Done both start MainActivity and finish this activity.
 */
package com.zalvotor.instantsave

import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import android.os.Bundle

class GuideActivity : AppCompatActivity() {
    private lateinit var pagerAdapter: GuidePagerAdapter
    /**
     * Sized for exactly two pages, so it must stay equal to GuidePagerAdapter.getCount, or
     * indexing by page position would go out of bounds.
     */
    private val dots = arrayOfNulls<ImageView>(2)
    /**
     * Stays 0 until setUiPageViewController copies the adapter's count into it, and onPageSelected
     * loops up to this value.
     */
    private  var dotsCount = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.hide()
        pagerAdapter = GuidePagerAdapter(supportFragmentManager)
        val viewpager = findViewById<ViewPager>(R.id.viewPager)
        viewpager.adapter = pagerAdapter
        setUiPageViewController()
        // The controls start in their page-0 state because no page-selected callback fires for the
        // initial page.
        findViewById<ImageView>(R.id.imgBack).visibility = View.GONE
        findViewById<ImageView>(R.id.imgNext).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtSkip).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtDone).visibility = View.GONE
        // Keeps the dots and controls in sync whether the page changes by swipe or through the
        // Back and Next buttons.
        findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // All dots are cleared first so only the dot at position ends up selected; for
                // example, moving to page 1 repaints dots 0 and 1 as unselected, then dot 1 as
                // selected.
                for (i in 0 until dotsCount) {
                    // API 21 and later use the themed getDrawable overload; older versions have
                    // only the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dots[i]!!.setImageDrawable(
                            resources.getDrawable(
                                R.drawable.nonselecteditem_dot,
                                applicationContext.theme
                            )
                        )
                    } else {
                        dots[i]!!.setImageDrawable(
                            resources.getDrawable(
                                R.drawable.nonselecteditem_dot
                            )
                        )
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dots[position]!!.setImageDrawable(
                        resources.getDrawable(
                            R.drawable.selecteditem_dot,
                            applicationContext.theme
                        )
                    )
                } else {
                    dots[position]!!.setImageDrawable(
                        resources.getDrawable(
                            R.drawable.selecteditem_dot
                        )
                    )
                }
                // With two pages, any position other than 0 is the last page, so it shows Done in
                // place of Next and Skip.
                if (position == 0) {
                    findViewById<ImageView>(R.id.imgBack).visibility = View.GONE
                    findViewById<ImageView>(R.id.imgNext).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txtSkip).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txtDone).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.imgBack).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.imgNext).visibility = View.GONE
                    findViewById<TextView>(R.id.txtSkip).visibility = View.GONE
                    findViewById<TextView>(R.id.txtDone).visibility = View.VISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Back and Next jump to the fixed indices 0 and 1 with smooth scrolling instead of
        // stepping relative to the current page, which works only because there are two pages.
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, true)
        }
        findViewById<ImageView>(R.id.imgNext).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, true)
        }
        // finish() removes the guide from the back stack, so pressing back in MainActivity does
        // not return to it.
        findViewById<TextView>(R.id.txtSkip).setOnClickListener {
            val intent = Intent(applicationContext, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        // Done does exactly what Skip does; the two differ only in which page shows them.
        findViewById<TextView>(R.id.txtDone).setOnClickListener {
            val intent = Intent(applicationContext, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * FragmentStatePagerAdapter can destroy a page fragment that leaves view and later call
     * getItem again, so getItem returns a new instance each time.
     */
    inner class GuidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Position 0 maps to the first page, and every other position falls back to the second
            // page.
            return if (position == 0) {
                Guide1Fragment()
            } else {
                Guide2Fragment()
            }
        }

        override fun getCount(): Int {
            // Sets both how many pages the pager shows and how many dots setUiPageViewController
            // builds.
            return 2
        }
    }

    // Builds one indicator dot per page and marks the first one as selected
    private fun setUiPageViewController() {
        // Needs pagerAdapter to be assigned already, which onCreate does before calling this
        // method.
        dotsCount = pagerAdapter.count
        for (i in 0 until dotsCount) {
            dots[i] = ImageView(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dots[i]!!.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.nonselecteditem_dot,
                        applicationContext.theme
                    )
                )
            } else {
                dots[i]!!.setImageDrawable(resources.getDrawable(R.drawable.nonselecteditem_dot))
            }
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The margins are raw pixels, not dp, so the 4-pixel gap on each side looks smaller on
            // denser screens.
            params.setMargins(4, 0, 4, 0)
            // Dots are added in order, so each dot's child index in linearLayout matches its page
            // index.
            findViewById<LinearLayout>(R.id.linearLayout).addView(dots[i], params)
        }
        // dots[0] is highlighted here because the pager starts on page 0 without calling
        // onPageSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dots[0]!!.setImageDrawable(
                resources.getDrawable(
                    R.drawable.selecteditem_dot,
                    applicationContext.theme
                )
            )
        } else {
            dots[0]!!.setImageDrawable(resources.getDrawable(R.drawable.selecteditem_dot))
        }
    }
}
