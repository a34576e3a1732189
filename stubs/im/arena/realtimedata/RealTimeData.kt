// Stand-in for the real-time backend module, which no registry serves: the repositories the live
// blog calls, kept in memory in the app's own process, so no server is needed. Everything emits on
// the caller's thread; the two realtime streams emit again whenever their event changes, the other
// calls emit once and complete. A user has one reaction per post, and votes once for each match,
// prediction and poll.
package im.arena.realtimedata

import android.app.Application
import android.util.Log
import im.arena.commons.LogLevel
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.OrderBy
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.Reactions
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Votes
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

enum class Environment { PRODUCTION }

class RealTimeData private constructor(private val logLevel: LogLevel) {

    private val events = mutableMapOf<Pair<String, String>, Cached>()
    private val posts = mutableMapOf<String?, MutableList<Posts>>()
    private val scores = mutableMapOf<String?, List<Scores>>()
    // Keyed by event, item and user.
    private val reactions = linkedMapOf<Triple<String?, String?, String?>, Reactions>()
    // Keyed by event, match and user.
    private val votes = mutableMapOf<Triple<String?, String?, String?>, PlayerVote>()
    private val changes = PublishSubject.create<String>()

    val cachedRepository = CachedRepository()
    val playByPlay = PlayByPlay()
    val reactionsRepository = ReactionsRepository()
    val voteRepository = VoteRepository()
    val liveScoreRepository = LiveScoreRepository()

    /** Puts an event under its two slugs; its posts come oldest first. */
    fun putEvent(publisherSlug: String, eventSlug: String, cached: Cached) {
        events[publisherSlug to eventSlug] = cached
        posts[cached.eventInfo?.key] = cached.postsList.orEmpty().toMutableList()
        changes.onNext(cached.eventInfo?.key.orEmpty())
    }

    /** Adds the newest post of an event. */
    fun putPost(eventId: String, post: Posts) {
        posts.getOrPut(eventId) { mutableListOf() }.add(post)
        changes.onNext(eventId)
    }

    fun putScores(eventId: String, scoresList: List<Scores>) {
        scores[eventId] = scoresList
        changes.onNext(eventId)
    }

    private fun <T : Any> once(call: String, read: () -> T): Observable<T> =
        Observable.fromCallable { log(call); read() }

    private fun save(call: String, write: () -> Unit): Completable =
        Completable.fromAction { log(call); write() }

    private fun <T : Any> stream(call: String, eventId: String?, read: () -> T): Observable<T> =
        changes.filter { it == eventId.orEmpty() }.startWith(eventId.orEmpty()).map { log(call); read() }

    private fun log(call: String) {
        if (logLevel != LogLevel.NONE) Log.d(TAG, call)
    }

    private fun react(eventId: String?, itemId: String?, userId: String?, reaction: String) {
        reactions[Triple(eventId, itemId, userId)] = Reactions(itemId = itemId, reaction = reaction, userId = userId)
    }

    inner class CachedRepository {
        fun load(publisherSlug: String?, eventSlug: String?): Observable<Cached> = once("load $publisherSlug/$eventSlug") {
            val cached = events[publisherSlug.orEmpty() to eventSlug.orEmpty()]
                ?: throw NoSuchElementException("No event $publisherSlug/$eventSlug")
            cached.copy(eventInfo = cached.eventInfo?.copy())
        }
    }

    inner class PlayByPlay {
        fun realtime(eventId: String?, orderBy: OrderBy, limit: Long): Observable<List<Posts>> =
            stream("posts $eventId ${orderBy.value} $limit", eventId) {
                require(limit > 0) { "limit must be positive: $limit" }
                val list = posts[eventId].orEmpty().map { it.copy() }
                (if (orderBy == OrderBy.NEWEST) list.asReversed() else list).take(limit.toInt())
            }
    }

    inner class ReactionsRepository {
        fun findAll(eventId: String?, userId: String?): Observable<List<Reactions>> = once("reactions $eventId") {
            reactions.filterKeys { it.first == eventId && it.third == userId }.values.toList()
        }

        fun saveThumbsUp(publisherId: String, itemId: String, postId: String, eventId: String?, userId: String) =
            save("thumbs up $publisherId/$eventId/$postId") { react(eventId, itemId, userId, "thumbs_up") }

        fun saveThumbsDown(publisherId: String, itemId: String, postId: String, eventId: String?, userId: String) =
            save("thumbs down $publisherId/$eventId/$postId") { react(eventId, itemId, userId, "thumbs_down") }

        fun saveClap(publisherId: String, itemId: String, eventId: String?, userId: String) =
            save("clap $publisherId/$eventId/$itemId") { react(eventId, itemId, userId, "clap") }

        fun savePoll(indexOption: Int, publisherId: String, itemId: String, eventId: String?, userId: String) =
            save("poll $publisherId/$eventId/$itemId $indexOption") {
                check(reactions[Triple(eventId, itemId, userId)]?.reaction?.startsWith("poll/") != true) {
                    "Poll $itemId already answered"
                }
                react(eventId, itemId, userId, "poll/$indexOption")
            }
    }

    inner class VoteRepository {
        fun sendVote(player: PlayerVote, eventId: String?, officialEventId: String?, matchId: String?, userId: String) =
            save("vote $eventId/$officialEventId/$matchId $player") {
                check(votes.putIfAbsent(Triple(eventId, matchId, userId), player) == null) { "Already voted for $matchId" }
            }

        fun loadVotes(eventId: String?, officialEventId: String?, userId: String): Observable<Votes> =
            once("votes $eventId/$officialEventId") {
                Votes(votes.filterKeys { it.first == eventId }.entries
                    .groupBy({ it.key.second.orEmpty() }, { it.value })
                    .mapValues { (_, players) -> players.groupingBy { it }.eachCount() })
            }
    }

    inner class LiveScoreRepository {
        fun realtime(eventId: String?, officialEventId: String?): Observable<List<Scores>> =
            stream("live score $eventId/$officialEventId", eventId) {
                scores[eventId] ?: throw NoSuchElementException("No live score for $eventId")
            }
    }

    companion object {
        private const val TAG = "RealTimeData"
        private var logLevel = LogLevel.NONE
        private var instance: RealTimeData? = null

        fun logLevel(logLevel: LogLevel) = apply { Companion.logLevel = logLevel }

        /** Starts an empty backend. */
        fun configure(application: Application, environment: Environment) {
            instance = RealTimeData(logLevel)
        }

        fun instance() = instance ?: throw IllegalStateException("RealTimeData not configured")
    }
}
