/*
 * One row holding the load-more button. It binds nothing and reports its click to onItemClick with
 * its position in this adapter, which is 0.
 */
package im.arena.liveblog

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The last row: a button that asks for more posts.
 */
class LiveBlogAdapterMore(private val liveBlogCallback: LiveBlogCallback) : RecyclerView.Adapter<LiveBlogAdapterMore.ViewHolder>() {

    override fun getItemCount() = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {}

    inner class ViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.live_blog_view_holder_more)) {
        init {
            // bindingAdapterPosition is read at click time, so it is the current one.
            itemView.setOnClickListener { liveBlogCallback.onItemClick(it, bindingAdapterPosition) }
        }
    }
}
