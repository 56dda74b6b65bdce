/*
 * Reports the simple class name of each resumed activity to screenViewListener. For each
 * FragmentActivity it also registers a FragmentScreenCallbacks that reports resumed fragments the
 * same way. Each activity's callbacks are kept in callbacksByActivity from creation until
 * destruction so they can be unregistered.
 */
package screen.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import java.util.LinkedHashMap

internal class ActivityScreenTracker(val screenViewListener: (String) -> Unit) : Application.ActivityLifecycleCallbacks {

    val callbacksByActivity: LinkedHashMap<Activity, FragmentScreenCallbacks> = linkedMapOf()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val fragmentActivity = activity as? FragmentActivity ?: return

        val fragmentCallbacks = FragmentScreenCallbacks(this)
        // Passing true makes the callbacks also fire for nested child fragments.
        fragmentActivity.supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, true)

        callbacksByActivity[activity] = fragmentCallbacks
    }

    override fun onActivityResumed(activity: Activity) {
        val activityName = activity::class.java.simpleName
        screenViewListener(activityName)
    }

    override fun onActivityDestroyed(activity: Activity) {
        val fragmentActivity = activity as? FragmentActivity ?: return
        val callbacks = callbacksByActivity[activity]

        // The entry is null for an activity created before this tracker was registered, so there
        // is nothing to unregister.
        if (callbacks != null) {
            fragmentActivity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(callbacks)
            callbacksByActivity.remove(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
