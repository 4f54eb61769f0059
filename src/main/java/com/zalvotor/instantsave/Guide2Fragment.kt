/*
 * Supplies the second guide page as a fixed view built only from the fragment_guide2 layout.
 */
package com.zalvotor.instantsave

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Page 2 of the guide that GuideActivity's pager shows.
 */
class Guide2Fragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager, not the inflater, adds this view to
        // the container.
        return inflater.inflate(R.layout.fragment_guide2, container, false)
    }
}
