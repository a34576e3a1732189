// Stand-in for the models of the real-time backend module, which no registry serves: the fields
// that the live blog reads or sets and those its cards show. Cached is a Parcelable so that the
// view can save it; it and all it holds travel as one Serializable.
package im.arena.realtimedata.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class Cached(val eventInfo: EventInfo? = null, val postsList: List<Posts>? = null) : Parcelable, Serializable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Cached> {
        override fun createFromParcel(source: Parcel) = source.readSerializable() as Cached

        override fun newArray(size: Int) = arrayOfNulls<Cached>(size)
    }
}

data class EventInfo(
    val key: String? = null,
    val siteId: String? = null,
    val officialEvent: OfficialEvent? = null,
    var pbpSort: String? = null,
    val sport: Sport? = null,
    val statusBar: Boolean? = null,
    val scoreBar: Boolean? = null,
    val autoScore: Boolean? = null,
    val scoresList: List<Scores>? = null,
    val pagination: Long? = null,
    /** Epoch milliseconds. */
    val startDate: Long? = null,
    /** A hex colour such as "#D32F2F". */
    val timeTitleColor: String? = null
) : Serializable

data class OfficialEvent(val externalId: String? = null) : Serializable

data class Sport(val id: String? = null) : Serializable

data class Posts(
    val key: String? = null,
    val message: String? = null,
    /** A card the live blog does not show. */
    val card: String? = null,
    val priority: String? = null,
    val poll: Poll? = null,
    val prediction: Prediction? = null,
    var indexVote: Int? = null,
    var thumbsUpVoted: Boolean = false,
    var thumbsDownVoted: Boolean = false
) : Serializable

/** Options are keyed by their index: "0", "1", … */
data class Poll(val question: String? = null, val options: Map<String, String>? = null) : Serializable

data class Prediction(val id: String? = null, val question: String? = null, val teamA: String? = null, val teamB: String? = null) : Serializable

data class Scores(val matchId: String? = null, val teamA: String? = null, val teamB: String? = null, val scoreA: Int? = null, val scoreB: Int? = null) : Serializable

data class Reactions(val itemId: String? = null, val reaction: String? = null, val userId: String? = null) : Serializable

/** Vote counts per match or prediction id and player; the no-argument form holds no votes. */
data class Votes(val counts: Map<String, Map<PlayerVote, Int>> = emptyMap()) : Serializable {
    fun count(matchId: String?, player: PlayerVote) = counts[matchId]?.get(player) ?: 0
}

enum class PlayerVote { PLAYER_A, PLAYER_B }

enum class OrderBy(val value: String) {
    NEWEST("newest"), OLDEST("oldest");

    companion object {
        fun normalize(value: String?) = values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: NEWEST
    }
}

enum class PostsType {
    BASIC_CARD, POLL_CARD, PREDICTION_CARD;

    companion object {
        fun normalize(posts: Posts) = when {
            posts.prediction != null -> PREDICTION_CARD
            posts.poll != null -> POLL_CARD
            else -> BASIC_CARD
        }
    }
}

enum class SportCategory {
    SPORT, NEWS;

    companion object {
        fun normalize(value: String?) = values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: NEWS
    }
}
