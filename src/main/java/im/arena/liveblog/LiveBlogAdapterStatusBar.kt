/*
 * Rows pair a post's message with a label showing the cached event's order. Clicking the label
 * calls onItemClick, then rebinds the row so the label reads the order as it stands afterwards.
 * setCached rebinds all rows too, since the label depends on the cached event rather than on the
 * post.
 */
package im.arena.liveblog

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.OrderBy
import im.arena.realtimedata.model.Posts

/**
 * One row with a post and the order label, which shows the cached event's order and toggles it.
 */
class LiveBlogAdapterStatusBar(private val liveBlogCallback: LiveBlogCallback) :
    ListAdapter<Posts, LiveBlogAdapterStatusBar.ViewHolder>(PostsDiffCallback) {

    private var cached: Cached? = null

    fun setCached(cached: Cached) {
        this.cached = cached
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    inner class ViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.live_blog_view_holder_live)) {
        private val message: TextView = itemView.findViewById(R.id.live_blog_view_holder_live_text_view_message)
        private val order: TextView = itemView.findViewById(R.id.live_blog_view_holder_live_text_view_order)

        init {
            // The listener is set once per holder, so the position has to be read when the click
            // happens, not at bind.
            order.setOnClickListener {
                liveBlogCallback.onItemClick(it, bindingAdapterPosition)
                // The callback has flipped the cached order: show it.
                notifyItemChanged(bindingAdapterPosition)
            }
        }

        fun bind(posts: Posts) {
            message.text = posts.message
            // Any normalized order other than NEWEST, including the case with no cached event,
            // shows the oldest-first label.
            order.setText(
                if (OrderBy.normalize(cached?.eventInfo?.pbpSort) == OrderBy.NEWEST) R.string.live_blog_order_newest
                else R.string.live_blog_order_oldest
            )
        }
    }
}
