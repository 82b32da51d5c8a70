/*
 * Shows the VIP page by adding it over android.R.id.content with the tag "vip" and a back-stack
 * entry of the same name, so callers and tests can find it by that tag.
 */
package com.zennono.callsonmobilephones.module.mine.vip

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zennono.callsonmobilephones.R

/** The VIP page. Purchases go through billing, which is not part of this program. */
class VipFragment : Fragment(R.layout.fragment_vip) {
    companion object {
        /** Opens the page over the activity of [owner], an activity or a fragment; back closes it. */
        fun start(owner: Any, showAd: Boolean, finishOnBack: Boolean) {
            // An owner that is neither a Fragment nor a FragmentActivity throws ClassCastException
            // here.
            val activity = if (owner is Fragment) owner.requireActivity() else owner as FragmentActivity
            activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, VipFragment(), "vip")
                .addToBackStack("vip")
                .commit()
        }
    }
}
