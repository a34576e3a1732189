/*
 * Lists scores as vote cards, one per match, diffed by matchId. The cached event colours the
 * titles, and the votes give each side's count for the match. Either setter rebinds every row.
 * Team clicks go to onLiveScoreItemClick with the row's position.
 */
package im.arena.liveblog

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Votes

class LiveBlogAdapterLiveScore(private val liveBlogCallback: LiveBlogCallback) :
    ListAdapter<Scores, VoteCardViewHolder>(ScoresDiffCallback) {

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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VoteCardViewHolder(parent) { view, position -> liveBlogCallback.onLiveScoreItemClick(view, position) }

    override fun onBindViewHolder(holder: VoteCardViewHolder, position: Int) {
        getItem(position).run {
            // Missing scores read as 0. For example, scoreA 1 and scoreB 0 produce the title
            // "Lions 1 - 0 Tigers" that the test expects.
            val score = holder.itemView.context.getString(R.string.live_blog_score, teamA, scoreA ?: 0, scoreB ?: 0, teamB)
            holder.bind(score, teamA, teamB, matchId, votes, cached)
        }
    }

    private object ScoresDiffCallback : DiffUtil.ItemCallback<Scores>() {
        override fun areItemsTheSame(oldItem: Scores, newItem: Scores) = oldItem.matchId == newItem.matchId

        override fun areContentsTheSame(oldItem: Scores, newItem: Scores) = oldItem == newItem
    }
}
