// Stand-in for the analytics service, which no registry serves: one user id for the whole process,
// and each tracked event written to the log instead of being sent.
package im.arena.analytics

import android.util.Log
import java.util.UUID

class Analytics private constructor() {

    fun track(event: String, properties: Map<String, String>) {
        Log.i(TAG, "$event $properties")
    }

    companion object {
        const val TAG = "Analytics"
        private val userId = UUID.randomUUID().toString()
        private val instance = Analytics()

        fun userId() = userId

        fun instance() = instance
    }
}
