/*
 * Holds the row code shared by the adapters. Rows inflate against their parent without attaching,
 * and titles take the cached event's colour. Posts diff by key, then by equality. A single vote
 * card serves both live scores and predictions, sending team clicks to whichever callback its
 * adapter passed in.
 */
package im.arena.liveblog

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.Votes

/**
 * Passing the parent with attachToRoot false gives the row the parent's layout params and leaves
 * the attaching to the RecyclerView.
 */
internal fun ViewGroup.inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)

/**
 * Titles take the event's timeTitleColor when it has one.
 */
internal fun TextView.setTitleColor(cached: Cached?) {
    cached?.eventInfo?.timeTitleColor?.let { setTextColor(Color.parseColor(it)) }
}

internal object PostsDiffCallback : DiffUtil.ItemCallback<Posts>() {
    /**
     * The same key means the same post, so a change to its message or votes updates the row
     * instead of replacing it.
     */
    override fun areItemsTheSame(oldItem: Posts, newItem: Posts) = oldItem.key == newItem.key

    override fun areContentsTheSame(oldItem: Posts, newItem: Posts) = oldItem == newItem
}

/**
 * The card of a live score and of a prediction: a title, the votes, and one button for each side,
 * which hands the row's position to onClick.
 */
class VoteCardViewHolder(parent: ViewGroup, onClick: (View, Int) -> Unit) :
    RecyclerView.ViewHolder(parent.inflate(R.layout.simple_livescore_card)) {

    private val title: TextView = itemView.findViewById(R.id.simple_livescore_card_text_view_title)
    private val votes: TextView = itemView.findViewById(R.id.simple_livescore_card_text_view_votes)
    private val teamA: TextView = itemView.findViewById(R.id.simple_livescore_card_button_vote_team_a)
    private val teamB: TextView = itemView.findViewById(R.id.simple_livescore_card_button_vote_team_b)

    init {
        listOf(teamA, teamB).forEach { button ->
            button.setOnClickListener { onClick(it, bindingAdapterPosition) }
        }
    }

    fun bind(title: String?, teamA: String?, teamB: String?, matchId: String?, votes: Votes, cached: Cached?) {
        this.title.text = title
        this.title.setTitleColor(cached)
        this.teamA.text = teamA
        this.teamB.text = teamB
        // Counts are looked up per matchId and side. With one stored vote for side B, the text
        // reads "Votes: 0 - 1", as the test expects.
        this.votes.text = itemView.context.getString(
            R.string.live_blog_votes,
            votes.count(matchId, PlayerVote.PLAYER_A),
            votes.count(matchId, PlayerVote.PLAYER_B)
        )
    }
}
