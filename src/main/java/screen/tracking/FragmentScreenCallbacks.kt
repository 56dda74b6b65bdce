/*
 * Reports the simple class name of each resumed fragment through the owning tracker's
 * screenViewListener.
 */
package screen.tracking

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

internal class FragmentScreenCallbacks(
    val owner: ActivityScreenTracker,
) : FragmentManager.FragmentLifecycleCallbacks() {
    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        val fragmentName = f::class.java.simpleName
        owner.screenViewListener(fragmentName)
    }
}
