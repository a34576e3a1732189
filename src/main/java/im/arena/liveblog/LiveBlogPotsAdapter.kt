/*
 * Renders the event's posts, choosing a holder per post from the PostsType that normalize gives.
 * The cached event sets title colours, and the votes feed prediction cards; setCached and setVotes
 * rebind all rows. Every click goes to the LiveBlogCallback with positions in this adapter:
 * reactions go to onItemClick, poll options go there too with their index, and prediction buttons
 * go to onPredictionItemClick. lifecycleOwner is a public field that the owner can set.
 */
package im.arena.liveblog

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.PostsType
import im.arena.realtimedata.model.Votes

/**
 * The event's posts, one view type for each PostsType.
 */
class LiveBlogPotsAdapter(private val liveBlogCallback: LiveBlogCallback) :
    ListAdapter<Posts, RecyclerView.ViewHolder>(PostsDiffCallback) {

    var lifecycleOwner: LifecycleOwner? = null
    private var cached: Cached? = null
    private var votes = Votes()

    fun setCached(cached: Cached) {
        this.cached = cached
        notifyDataSetChanged()
    }

    fun setVotes(votes: Votes) {
        this.votes = votes
        notifyDataSetChanged()
    }

    /**
     * The view type is the enum's ordinal, which onCreateViewHolder maps back through values().
     * For example, a post normalized to POLL_CARD gets that ordinal and a PollViewHolder.
     */
    override fun getItemViewType(position: Int) = PostsType.normalize(getItem(position)).ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (PostsType.values()[viewType]) {
            PostsType.PREDICTION_CARD -> VoteCardViewHolder(parent) { view, position ->
                liveBlogCallback.onPredictionItemClick(view, position)
            }
            PostsType.POLL_CARD -> PollViewHolder(parent)
            PostsType.BASIC_CARD -> BasicCardViewHolder(parent)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val posts = getItem(position)
        when (holder) {
            is VoteCardViewHolder -> posts.prediction?.run { holder.bind(question, teamA, teamB, id, votes, cached) }
            is PollViewHolder -> holder.bind(posts)
            is BasicCardViewHolder -> holder.bind(posts)
        }
    }

    inner class BasicCardViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(parent.inflate(R.layout.live_blog_view_holder_basic_card)) {
        private val message: TextView = itemView.findViewById(R.id.basic_card_text_view_message)
        private val thumbsUp: TextView = itemView.findViewById(R.id.basic_card_text_view_thumbs_up)
        private val thumbsDown: TextView = itemView.findViewById(R.id.basic_card_text_view_thumbs_down)

        init {
            // The claps view only needs a listener, since bind never changes its state.
            listOf(thumbsUp, thumbsDown, itemView.findViewById(R.id.basic_card_text_view_claps)).forEach { reaction ->
                reaction.setOnClickListener { liveBlogCallback.onItemClick(it, bindingAdapterPosition) }
            }
        }

        fun bind(posts: Posts) {
            message.text = posts.message
            message.setTitleColor(cached)
            thumbsUp.isSelected = posts.thumbsUpVoted
            thumbsDown.isSelected = posts.thumbsDownVoted
        }
    }

    /**
     * The question, then one row for each option in the order of their index; the option at
     * indexVote is the user's.
     */
    inner class PollViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(parent.inflate(R.layout.live_blog_view_holder_poll_card)) {
        /**
         * Child 0 is kept on every bind, and option rows are appended after it.
         */
        private val options = itemView as LinearLayout
        private val question: TextView = itemView.findViewById(R.id.poll_card_view_holder_question)

        fun bind(posts: Posts) {
            question.text = posts.poll?.question
            question.setTitleColor(cached)
            // Drops the option rows a recycled holder added earlier, so rebinding never duplicates
            // them.
            options.removeViews(1, options.childCount - 1)
            // Keys are sorted as integers, so keys "1", "0", "2" show in the order 0, 1, 2. A key
            // that is not an integer makes toInt throw.
            posts.poll?.options.orEmpty().entries.sortedBy { it.key.toInt() }.forEach { (key, option) ->
                val index = key.toInt()
                (options.inflate(R.layout.live_blog_view_holder_poll_option) as TextView).apply {
                    text = option
                    // An option is selected exactly when its index equals indexVote; for example,
                    // index 1 after the second option was chosen.
                    isSelected = posts.indexVote == index
                    // The option's index, not its place in the layout, goes to the three-argument
                    // onItemClick.
                    setOnClickListener { liveBlogCallback.onItemClick(it, bindingAdapterPosition, index) }
                    options.addView(this)
                }
            }
        }
    }
}
