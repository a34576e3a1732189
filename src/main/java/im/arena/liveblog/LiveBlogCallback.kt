/*
 * All four methods have empty default bodies, so a host overrides only the clicks it needs. The
 * three-argument form gives a poll's row and option index.
 */
package im.arena.liveblog

import android.view.View

/**
 * Clicks on the live blog's rows. A host app passes one to LiveBlog.start and gets the two
 * onItemClick calls; positions are those of the row in its own adapter.
 */
interface LiveBlogCallback {
    fun onItemClick(view: View?, position: Int) {}

    fun onItemClick(view: View?, positionParent: Int, positionChild: Int) {}

    fun onLiveScoreItemClick(view: View?, position: Int) {}

    fun onPredictionItemClick(view: View?, position: Int) {}
}
