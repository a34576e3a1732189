// Stand-in for the im.arena.commons module, which no registry serves: only the members that the
// live blog calls, written from its callers.
package im.arena.commons

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

enum class LogLevel { NONE, DEBUG }

/**
 * Hands each value that is set or posted to an observer once, so a state is not delivered again
 * when the observer comes back.
 */
class MutableSingleLiveData<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer { if (pending.compareAndSet(true, false)) observer.onChanged(it) })
    }

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}

object RegexManager {
    /** The given group of the first match of pattern in input, null for a null input or no match. */
    fun extractItem(pattern: String, input: String?, group: Int): String? =
        input?.let { Regex(pattern).find(it)?.groupValues?.getOrNull(group) }
}

fun goneViews(vararg views: View) = views.forEach { it.visibility = View.GONE }

fun View.visible() {
    visibility = View.VISIBLE
}
