/*
 * Looks up views in an activity by id and clicks or checks them only when they are not GONE and
 * are enabled. The vararg helpers try the ids in the order given. A missing or blocked view yields
 * false rather than an exception.
 */
package com.lorrerel.app.voice

import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity

object HavokVoiceViewActions {

    fun isViewActionAvailable(
        activity: AppCompatActivity,
        viewId: Int
    ): Boolean {
        val view = activity.findViewById<View?>(viewId) ?: return false

        // Only GONE counts as hidden here, so an INVISIBLE view that is enabled still reports as
        // available.
        return view.visibility != View.GONE &&
            view.isEnabled
    }

    fun performViewClick(
        activity: AppCompatActivity,
        viewId: Int
    ): Boolean {
        val view = activity.findViewById<View?>(viewId) ?: return false

        if (
            view.visibility == View.GONE ||
            view.isEnabled.not()
        ) {
            return false
        }

        // Returns false when the view has no click listener attached, even though the click ran.
        return view.performClick()
    }

    fun isAnyViewActionAvailable(
        activity: AppCompatActivity,
        vararg viewIds: Int
    ): Boolean {
        return viewIds.any { viewId ->
            isViewActionAvailable(
                activity = activity,
                viewId = viewId
            )
        }
    }

    fun performFirstAvailableClick(
        activity: AppCompatActivity,
        vararg viewIds: Int
    ): Boolean {
        // The any call stops at the first true result. Views that ran a click but returned false
        // are passed over, and the next id is tried.
        return viewIds.any { viewId ->
            performViewClick(
                activity = activity,
                viewId = viewId
            )
        }
    }

    fun setCheckboxChecked(
        activity: AppCompatActivity,
        viewId: Int,
        checked: Boolean
    ): Boolean {
        val checkbox = activity.findViewById<CompoundButton?>(viewId)
            ?: return false

        if (
            checkbox.visibility == View.GONE ||
            checkbox.isEnabled.not()
        ) {
            return false
        }

        // This still returns true when the box is already in the requested state, and nothing is
        // set, so no change listener fires.
        if (checkbox.isChecked == checked) {
            return true
        }

        checkbox.isChecked = checked
        return true
    }
}
