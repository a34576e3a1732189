/*
 * Puts a LiveBlog view in as the whole screen, logs every loading state it posts, and starts it
 * for one event with a callback that logs clicked rows.
 */
package im.arena.liveblog.example

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import im.arena.liveblog.LiveBlog
import im.arena.liveblog.LiveBlogCallback

/**
 * Shows the sample event's live blog as a host app would.
 */
class ExampleActivity : AppCompatActivity() {

    lateinit var liveBlog: LiveBlog

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is in place when the activity and its
        // AppCompat views are created.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
        liveBlog = LiveBlog(this)
        setContentView(liveBlog)
        liveBlog.loadingState.observe(this) { Log.w(TAG, "${it.state}", it.throwable) }
        liveBlog.start("arena", "cup-final", this, object : LiveBlogCallback {
            override fun onItemClick(view: View?, position: Int) {
                Log.i(TAG, "clicked row $position")
            }
        })
    }

    companion object {
        private const val TAG = "Example"
    }
}
