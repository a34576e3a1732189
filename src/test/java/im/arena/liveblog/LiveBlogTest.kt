/*
 * Robolectric tests of the live blog against the RealTimeData instance. Each test stores events
 * under site id "pub" through put, starts the view and drains the main looper. It then checks what
 * the rows show by view id, what the backend stored, which loading states were posted and which
 * clicks the callback recorded.
 */
package im.arena.liveblog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.RecyclerView
import im.arena.analytics.Analytics
import im.arena.commons.LogLevel
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.EventInfo
import im.arena.realtimedata.model.OfficialEvent
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Poll
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.Prediction
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Sport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class LiveBlogTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity.
     */
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    private lateinit var liveBlog: LiveBlog
    /**
     * Every LiveBlogViewData the view posts, in order; tests that expect one failure use single().
     */
    private val states = mutableListOf<LiveBlogViewData>()
    /**
     * Each click is recorded as "position" or "parent/child", so tests can compare exact
     * sequences.
     */
    private val clicks = mutableListOf<String>()
    private val callback = object : LiveBlogCallback {
        override fun onItemClick(view: View?, position: Int) {
            clicks += "$position"
        }

        override fun onItemClick(view: View?, positionParent: Int, positionChild: Int) {
            clicks += "$positionParent/$positionChild"
        }
    }
    /**
     * A getter, so each use fetches the current instance rather than one captured at construction.
     */
    private val backend get() = RealTimeData.instance()
    private val user = Analytics.userId()
    private val scores = listOf(Scores("m1", "Lions", "Tigers", 0, 0))
    /**
     * Meets every condition for the live score card, which the last score-card test removes one by
     * one. Votes are read under official event o1.
     */
    private val liveScore = EventInfo(sport = Sport("sport"), scoreBar = true, scoresList = scores, officialEvent = OfficialEvent("o1"))

    @Before
    fun setUp() {
        // ListAdapter diffs on the calling thread, so each list lands when the main looper idles.
        AsyncDifferConfig.Builder::class.java.getDeclaredField("sDiffExecutor")
            .apply { isAccessible = true }.set(null, Executor { it.run() })
        // This runs before the view is built, because start refuses to run without it.
        LiveBlog.logLevel(LogLevel.DEBUG).configure(RuntimeEnvironment.getApplication())
        // AppCompat views need an AppCompat theme in place before setup creates the activity.
        controller.get().setTheme(R.style.Theme_AppCompat_Light)
        controller.setup()
        liveBlog = newLiveBlog()
        // States are collected from here on, so each error test sees only what its own actions
        // posted.
        liveBlog.loadingState.observe(controller.get()) { states += it }
    }

    /**
     * Nested scrolling is switched on through the attribute, so a test can check that it reached
     * the RecyclerView.
     */
    private fun newLiveBlog() = LiveBlog(
        controller.get(), Robolectric.buildAttributeSet().addAttribute(R.attr.lb_nested_scrolling, "true").build()
    ).also { controller.get().setContentView(it) }

    /**
     * Copies the slug into the event's key, so the stored event matches what start asks for.
     */
    private fun put(slug: String, info: EventInfo, vararg posts: Posts) =
        backend.putEvent("pub", slug, Cached(info.copy(key = slug), posts.toList()))

    /**
     * The message equals the key, so rows can be matched to posts by their text.
     */
    private fun post(key: String, priority: String? = null) = Posts(key = key, message = key, priority = priority)

    private fun start(slug: String) {
        liveBlog.start("pub", slug, controller.get(), callback)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val recycler get() = liveBlog.findViewById<RecyclerView>(R.id.live_blog_recycler_view)

    /**
     * Collects every view with the id, depth first, including the view itself. For the list, this
     * is the order the rows are shown.
     */
    private fun views(id: Int, view: View = recycler): List<View> =
        (if (view.id == id) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(id, group.getChildAt(it)) } } ?: emptyList())

    private fun texts(id: Int) = views(id).map { (it as TextView).text.toString() }

    /**
     * Idles after the click so the stream updates and rebinds it caused have landed.
     */
    private fun click(id: Int, index: Int = 0) {
        views(id)[index].performClick()
        idle()
    }

    /**
     * The user's reactions on event ev as "itemId reaction"; blockingFirst waits for the first
     * emission.
     */
    private fun reactions() = backend.reactionsRepository.findAll("ev", user).blockingFirst().map { "${it.itemId} ${it.reaction}" }

    /**
     * Vote counts by match or prediction id, then by side, for official event o1.
     */
    private fun votes(slug: String) = backend.voteRepository.loadVotes(slug, "o1", user).blockingFirst().counts

    /**
     * Checks the view's own visibility only, not whether its parents are shown.
     */
    private fun shown(id: Int) = liveBlog.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun `start before configure throws, configure hands the log level on`() {
        // Clearing the stored application makes start behave as if configure had never run.
        LiveBlog.application = null
        val error = assertThrows(IllegalAccessException::class.java) { liveBlog.start("pub", "ev") }
        assertTrue(error.message!!.contains("not configured"))

        LiveBlog.logLevel(LogLevel.DEBUG).configure(RuntimeEnvironment.getApplication())
        put("ev", EventInfo(), post("p1"))
        start("ev")
        assertEquals(listOf("p1"), texts(R.id.basic_card_text_view_message))
        // The debug level set on configure reaches RealTimeData, as its tagged logs show.
        assertTrue(ShadowLog.getLogsForTag("RealTimeData").isNotEmpty())
    }

    @Test
    fun `shows a page of the event's posts newest first, without carded ones, and posts added later`() {
        // With pagination 3, the newest page is p4, p3 and the tweet card. The card is left out,
        // so only p4 and p3 show.
        put("ev", EventInfo(pagination = 3), post("p1"), post("p2"), Posts(key = "c", card = "tweet"), post("p3"), post("p4"))
        start("ev")
        assertTrue(recycler.isNestedScrollingEnabled)
        assertEquals(listOf(false, true), listOf(shown(R.id.live_blog_progress), shown(R.id.live_blog_recycler_view)))
        assertEquals(listOf("p4", "p3"), texts(R.id.basic_card_text_view_message))

        // A post added after start arrives through the stream and goes to the top.
        backend.putPost("ev", post("p5"))
        idle()
        assertEquals(listOf("p5", "p4", "p3"), texts(R.id.basic_card_text_view_message))
    }

    @Test
    fun `an unknown event shows Retry, which loads again`() {
        start("ev")
        // An unknown slug posts ERROR_LOAD_CACHE once and leaves only Retry visible.
        assertEquals(LiveBlogState.ERROR_LOAD_CACHE, states.single().state)
        assertEquals(listOf(false, false, true), listOf(R.id.live_blog_progress, R.id.live_blog_recycler_view, R.id.live_button_retry).map(::shown))

        put("ev", EventInfo(), post("p1"))
        // Retry loads the site and slug kept from the first start again.
        liveBlog.findViewById<View>(R.id.live_button_retry).performClick()
        idle()
        assertEquals(listOf(true, false), listOf(shown(R.id.live_blog_recycler_view), shown(R.id.live_button_retry)))
        assertEquals(listOf("p1"), texts(R.id.basic_card_text_view_message))
    }

    @Test
    fun `more doubles the page and tracks it`() {
        // A page of 1 shows p3; after More, the page is 2 and shows p3 and p2.
        put("ev", EventInfo(pagination = 1), post("p1"), post("p2"), post("p3"))
        start("ev")
        click(R.id.live_blog_view_holder_more_button_more)
        assertEquals(listOf("p3", "p2"), texts(R.id.basic_card_text_view_message))
        val tracked = ShadowLog.getLogsForTag("Analytics").single().msg
        // The analytics event carries the page size and the displayed count, both 1 at the click.
        assertTrue(tracked, tracked.startsWith("live_blog_load_more") && "pagination=1" in tracked && "current_displaying=1" in tracked)
        // The More row is position 0 in its own adapter.
        assertEquals(listOf("0"), clicks)
    }

    @Test
    fun `the order label flips the order`() {
        put("ev", EventInfo(statusBar = true), post("p1"), post("p2"))
        start("ev")
        // With no pbpSort, the label reads newest first.
        assertEquals(listOf("Newest first"), texts(R.id.live_blog_view_holder_live_text_view_order))
        // Each click flips both the label and the order of the list.
        click(R.id.live_blog_view_holder_live_text_view_order)
        assertEquals(listOf("p1", "p2"), texts(R.id.basic_card_text_view_message))
        assertEquals(listOf("Oldest first"), texts(R.id.live_blog_view_holder_live_text_view_order))
        click(R.id.live_blog_view_holder_live_text_view_order)
        assertEquals(listOf("p2", "p1"), texts(R.id.basic_card_text_view_message))
    }

    @Test
    fun `reactions are saved for the user and shown on the cards`() {
        put("ev", EventInfo(), post("p1"), post("p2"), post("p3"))
        start("ev")
        // Rows are newest first, so index 0 is p3, 1 is p2 and 2 is p1, which matches the order of
        // the saved reactions.
        click(R.id.basic_card_text_view_thumbs_up, 0)
        click(R.id.basic_card_text_view_thumbs_down, 1)
        click(R.id.basic_card_text_view_claps, 2)
        assertEquals(listOf("p3 thumbs_up", "p2 thumbs_down", "p1 clap"), reactions())
        assertEquals(listOf("0", "1", "2"), clicks)

        // Adding p4 on top rebinds the list, and each selection moves down one row.
        backend.putPost("ev", post("p4"))
        idle()
        assertEquals(listOf(false, true, false, false), views(R.id.basic_card_text_view_thumbs_up).map { it.isSelected })
        assertEquals(listOf(false, false, true, false), views(R.id.basic_card_text_view_thumbs_down).map { it.isSelected })
    }

    @Test
    fun `a poll option is saved once for the user and shown as chosen`() {
        // The option keys are given out of order to check that rows sort by index.
        put("ev", EventInfo(), post("p1"), Posts(key = "q", poll = Poll("Who?", mapOf("1" to "B", "0" to "A", "2" to "C"))))
        start("ev")
        assertEquals(listOf("A", "B", "C"), texts(R.id.poll_card_view_holder_option))
        // Index 1 picks B; the callback gets row 0 and option 1, and the reaction is stored as
        // poll/1.
        click(R.id.poll_card_view_holder_option, 1)
        assertEquals(listOf("q poll/1"), reactions())
        assertEquals(listOf("0/1"), clicks)

        // A second choice on the same poll is refused with ERROR_POLL_VOTE, and the first choice
        // stays selected.
        click(R.id.poll_card_view_holder_option, 2)
        assertEquals(LiveBlogState.ERROR_POLL_VOTE, states.single().state)
        backend.putPost("ev", post("p2"))
        idle()
        assertEquals(listOf(false, true, false), views(R.id.poll_card_view_holder_option).map { it.isSelected })
    }

    @Test
    fun `the live score card streams scores and sends the user's votes`() {
        // Another user's vote for side B is stored first, so the card reads 0 - 1 before this user
        // votes.
        backend.voteRepository.sendVote(PlayerVote.PLAYER_B, "ev", "o1", "m1", "another user").blockingAwait()
        backend.putScores("ev", listOf(Scores("m1", "Lions", "Tigers", 1, 0)))
        put("ev", liveScore.copy(autoScore = true), post("p1"))
        start("ev")
        assertEquals(listOf("Lions 1 - 0 Tigers", "Votes: 0 - 1"), texts(R.id.simple_livescore_card_text_view_title) + texts(R.id.simple_livescore_card_text_view_votes))

        // New scores reach the card without a restart.
        backend.putScores("ev", listOf(Scores("m1", "Lions", "Tigers", 2, 0)))
        idle()
        assertEquals(listOf("Lions 2 - 0 Tigers"), texts(R.id.simple_livescore_card_text_view_title))
        click(R.id.simple_livescore_card_button_vote_team_a)
        // This user's A vote joins the other user's B vote, one each.
        assertEquals(mapOf(PlayerVote.PLAYER_A to 1, PlayerVote.PLAYER_B to 1), votes("ev")["m1"])
        click(R.id.simple_livescore_card_button_vote_team_b)
        // A second vote on the same match is refused with ERROR_VOTE_TEAM; both clicks still
        // reported position 0.
        assertEquals(LiveBlogState.ERROR_VOTE_TEAM, states.single().state)
        assertEquals(listOf("0", "0"), clicks)
    }

    @Test
    fun `a prediction card sends the user's vote`() {
        // liveScore alone would show the score card, but the prediction post stops it from
        // showing.
        put("ev", liveScore, post("p1"), Posts(key = "x", prediction = Prediction("x1", "Who wins?", "Lions", "Tigers")))
        start("ev")
        assertEquals(listOf("Who wins?"), texts(R.id.simple_livescore_card_text_view_title))
        click(R.id.simple_livescore_card_button_vote_team_b)
        // The vote is stored under the prediction id x1.
        assertEquals(mapOf("x1" to mapOf(PlayerVote.PLAYER_B to 1)), votes("ev"))
        click(R.id.simple_livescore_card_button_vote_team_a)
        // A second prediction vote is refused.
        assertEquals(LiveBlogState.ERROR_VOTE_PREDICTION, states.single().state)
    }

    @Test
    fun `the status bar shows the newest post that is neither pinned nor summary`() {
        // Both orders give p2: pinned and summary posts are skipped, and the newest of the rest is
        // taken either way.
        for ((slug, sort) in listOf("newest" to "newest", "oldest" to "oldest")) {
            put(slug, EventInfo(statusBar = true, pbpSort = sort), post("p1"), post("p2"), post("p3", "pinned"), post("p4", "summary"))
            start(slug)
            assertEquals(slug, listOf("p2"), texts(R.id.live_blog_view_holder_live_text_view_message))
        }
        // With statusBar off, the row is absent.
        put("off", EventInfo(statusBar = false), post("p1"))
        start("off")
        assertEquals(emptyList<String>(), texts(R.id.live_blog_view_holder_live_text_view_message))
    }

    @Test
    fun `a future event counts down each second on its colour until it starts`() {
        // Starting 2500 ms ahead reads 00:02, because the adapter turns millis into whole seconds.
        put("ev", EventInfo(startDate = System.currentTimeMillis() + 2_500, timeTitleColor = "#C62828"), post("p1"))
        start("ev")
        val countDown = recycler.getChildAt(0) as TextView
        assertEquals("Starts in 00:02", countDown.text.toString())
        // The count-down row's background takes the event's timeTitleColor.
        assertEquals(0xFFC62828.toInt(), (countDown.background as ColorDrawable).color)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Starts in 00:01", (recycler.getChildAt(0) as TextView).text.toString())
        // Once the start time passes, the count-down row goes away and the first row is a post
        // card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("p1"), texts(R.id.basic_card_text_view_message))
        assertTrue(recycler.getChildAt(0) !is TextView)
    }

    @Test
    fun `failing streams post their state with the throwable`() {
        put("posts", EventInfo(pagination = 0), post("p1"))
        // Each start should add exactly one state: the first event fails on its posts stream, the
        // second on its live score stream.
        start("posts")
        put("score", liveScore.copy(autoScore = true, pagination = 3), post("p1"))
        start("score")
        assertEquals(
            listOf(LiveBlogState.ERROR_STREAMING_POSTS, LiveBlogState.ERROR_STREAMING_LIVE_SCORE),
            states.map { it.state }
        )
        assertTrue(states.all { it.throwable != null })
    }

    @Test
    fun `saved state keeps the page size and the event for Retry`() {
        put("ev", EventInfo(), post("p1"))
        start("ev")
        // More doubles the page; the restored request later logs 24, so the default page is 12.
        click(R.id.live_blog_view_holder_more_button_more)
        // saveHierarchyState stores state by view id, so the view needs one.
        liveBlog.id = 7
        val saved = SparseArray<Parcelable>().also { liveBlog.saveHierarchyState(it) }
        // Writing and reading through a Parcel checks that the saved state survives parceling.
        val parcel = Parcel.obtain().apply { writeParcelable(saved[7], 0); setDataPosition(0) }

        liveBlog = newLiveBlog().apply { id = 7 }
        // The fresh view gets the saved page size and event, so Retry can load without a start.
        liveBlog.restoreHierarchyState(SparseArray<Parcelable>().apply { put(7, parcel.readParcelable<Bundle>(javaClass.classLoader)) })
        ShadowLog.clear()
        liveBlog.findViewById<View>(R.id.live_button_retry).performClick()
        idle()
        assertEquals(listOf("p1"), texts(R.id.basic_card_text_view_message))
        // The log line shows the event, the order and the restored page of 24.
        assertTrue(ShadowLog.getLogsForTag("RealTimeData").any { it.msg == "posts ev newest 24" })
    }

    @Test
    fun `destroying the owner stops the streams and the countdown`() {
        backend.putScores("ev", scores)
        put("ev", liveScore.copy(autoScore = true, startDate = System.currentTimeMillis() + 5_000), post("p1"))
        start("ev")
        // Destroying the owner should stop every updater, so nothing sent after this reaches the
        // rows.
        controller.pause().stop().destroy()
        backend.putPost("ev", post("p2"))
        backend.putScores("ev", listOf(Scores("m1", "Lions", "Tigers", 3, 0)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The destroyed activity lays out no more: lay the list out by hand.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0)
        recycler.layout(0, 0, 480, recycler.measuredHeight)
        assertEquals(listOf("p1"), texts(R.id.basic_card_text_view_message))
        assertEquals(listOf("Lions 0 - 0 Tigers"), texts(R.id.simple_livescore_card_text_view_title))
        // Five seconds ahead read 00:04 at start and still reads that after two more seconds.
        assertEquals("Starts in 00:04", (recycler.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun `the live score card needs scoreBar, a sport, no prediction and scores`() {
        val prediction = Posts(key = "x", prediction = Prediction("x1", "Who wins?", "Lions", "Tigers"))
        val cases = listOf(
            "all" to (liveScore to post("p1")),
            "no score bar" to (liveScore.copy(scoreBar = false) to post("p1")),
            "news" to (liveScore.copy(sport = Sport("news")) to post("p1")),
            "prediction" to (liveScore to prediction),
            "no scores" to (liveScore.copy(scoresList = null) to post("p1")),
            "no teams" to (liveScore.copy(scoresList = listOf(Scores("m1", teamB = "Tigers"))) to post("p1"))
        )
        // Each case starts its own event on the same view; a title containing " 0 - 0 " marks the
        // score card.
        val shown = cases.map { (slug, event) ->
            put(slug, event.first, event.second)
            start(slug)
            texts(R.id.simple_livescore_card_text_view_title).any { it.contains(" 0 - 0 ") }
        }
        // Only the full set shows the card. Turning off scoreBar, a news sport, a prediction post,
        // no scores or a missing teamA each hide it.
        assertEquals(listOf(true, false, false, false, false, false), shown)
    }

    @Test
    fun `a reaction that is not poll slash n chooses no option`() {
        // A clap stored under the poll's post key is not a poll choice, so no option is selected.
        backend.reactionsRepository.saveClap("pub", "q", "ev", user).blockingAwait()
        put("ev", EventInfo(), Posts(key = "q", poll = Poll("Who?", mapOf("0" to "A", "1" to "B"))))
        start("ev")
        assertEquals(listOf(false, false), views(R.id.poll_card_view_holder_option).map { it.isSelected })
    }

    @Test
    fun `more with no post at its position does nothing`() {
        // An event with no posts gives More nothing to count, so there is no analytics event and
        // no callback.
        put("ev", EventInfo(pagination = 1))
        start("ev")
        click(R.id.live_blog_view_holder_more_button_more)
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("Analytics") + clicks)
    }
}
