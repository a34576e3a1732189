/*
 * Hosts an embedded live blog feed for one publisher and event, built from five stacked list
 * sections: a countdown, a live score, a status bar, the posts, and a "more" button. After the
 * companion's configure has run, start stores the slugs and calls loadCached, which fetches the
 * cached event, zips it with the user's reactions and votes, and fills the adapters. Once that
 * succeeds, it starts a realtime posts stream and, when the event allows it, a live score stream.
 * Adapter clicks come back through the LiveBlogCallback methods and are turned into vote, poll or
 * reaction calls. Those calls use the event ids held in `cached`, and failures are posted to
 * loadingState. Disposables are kept until the lifecycle owner's ON_DESTROY, when everything is
 * torn down.
 */
package im.arena.liveblog

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import im.arena.analytics.Analytics
import im.arena.basiccard.BasicCardState
import im.arena.commons.LogLevel
import im.arena.commons.MutableSingleLiveData
import im.arena.commons.RegexManager
import im.arena.commons.goneViews
import im.arena.commons.visible
import im.arena.realtimedata.Environment
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.EventInfo
import im.arena.realtimedata.model.OrderBy
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.PostsType
import im.arena.realtimedata.model.Reactions
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.SportCategory
import im.arena.realtimedata.model.Votes
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

/**
 * Acts as its own retry-button click listener and as the LiveBlogCallback handed to its adapters,
 * so every click in the list passes through here before being forwarded to the host's callback.
 */
class LiveBlog @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attributeSet, defStyleAttr), LifecycleObserver, LiveBlogCallback,
    View.OnClickListener {

    /**
     * Row limit passed to the realtime posts query. It is replaced by eventInfo.pagination after a
     * successful load and doubled on each "more" click.
     */
    private var totalPerPage = 12L
    private var publisherSlug: String? = null
    private var eventSlug: String? = null
    /**
     * The last event loaded by loadCached. Every click handler reads event ids from it, so until
     * the first load succeeds those ids are null.
     */
    private var cached: Cached? = null
    /**
     * Taken from the lb_nested_scrolling XML attribute in init. It defaults to false.
     */
    private var nestedScrolling: Boolean = false
    /**
     * The host's listener, set by start and cleared in onDestroy. Every handled click is forwarded
     * to it after the internal action has been dispatched.
     */
    private var liveBlogCallback: LiveBlogCallback? = null
    private var countDownTimer: CountDownTimer? = null

    /**
     * The declaration order of these adapters does not matter. Their top-to-bottom order on screen
     * comes from the ConcatAdapter built in init.
     */
    private val liveBlogAdapterCountDown = LiveBlogAdapterCountDown()
    private val liveBlogAdapterLiveScore = LiveBlogAdapterLiveScore(this)
    private val liveBlogAdapterStatusBar = LiveBlogAdapterStatusBar(this)
    private val liveBlogPostsAdapter = LiveBlogPotsAdapter(this)
    private val liveBlogAdapterMore = LiveBlogAdapterMore(this)

    /**
     * Holds one-shot subscriptions: the cache load, votes, polls and reactions. In RxJava, once a
     * CompositeDisposable is disposed, anything added to it later is disposed immediately.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * The two streaming subscriptions are held apart from the composite so each can be disposed
     * and replaced on its own when a stream restarts.
     */
    private var listenerRegistrationPlayByPlay: Disposable? = null
    private var listenerRegistrationLiveScore: Disposable? = null

    /**
     * The host observes this to learn of failures. Each error carries a LiveBlogState saying which
     * operation failed, plus its throwable.
     */
    val loadingState = MutableSingleLiveData<LiveBlogViewData>()

    companion object {
        private const val EXCEPTION_MESSAGE =
            "LiveBlog not configured! Call LiveBlog.configure() in Application's onCreate() method."
        private const val INSTANCE_STATE_KEY = "instanceState"
        private const val INSTANCE_STATE_TOTAL_PER_PAGE = "instanceStateIcon"
        private const val INSTANCE_STATE_PUBLISHER_SLUG = "instanceStatePublisherSlug"
        private const val INSTANCE_STATE_EVENT_SLUG = "instanceStateEventSlug"
        private const val INSTANCE_STATE_LIVE = "instanceStateLive"
        private const val COUNT_DOWN_INTERVAL = 1000L
        // Stored here only until configure runs, which then hands it to RealTimeData. Set it
        // before configure, or it has no effect.
        private var logLevel = LogLevel.NONE

        // Stays null until configure runs. isInitialized checks it to decide whether the widget
        // may start.
        internal var application: Application? = null
        internal var environment: Environment = Environment.PRODUCTION

        // Returns the companion itself so calls can chain, as in
        // LiveBlog.logLevel(level).configure(app).
        fun logLevel(logLevel: LogLevel) = apply { Companion.logLevel = logLevel }

        // Must run once, typically from Application.onCreate, before any LiveBlog.start. It also
        // configures RealTimeData with the same environment and log level.
        fun configure(application: Application, environment: Environment = Environment.PRODUCTION) {
            Companion.environment = environment
            Companion.application = application
            RealTimeData.logLevel(logLevel).configure(application = application, environment = environment)
        }

        // Throws IllegalAccessException with the setup message when configure has not been called.
        // start calls it first.
        private fun isInitialized() {
            if (application == null) throw IllegalAccessException(EXCEPTION_MESSAGE)
        }
    }

    init {
        // Inflates the layout into this FrameLayout and forces full width with wrap-content
        // height, overriding any layout params given by the caller.
        inflate(context, R.layout.live_blog, this)
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Reads the nested-scrolling flag before the RecyclerView is configured below, which
        // relies on it. The typed array is recycled right after.
        context.obtainStyledAttributes(attributeSet, R.styleable.LiveBlog, 0, defStyleAttr).run {
            nestedScrolling = getBoolean(R.styleable.LiveBlog_lb_nested_scrolling, false)
            recycle()
        }

        // The retry button routes to onClick, which reruns loadCached with the stored slugs.
        findViewById<AppCompatButton>(R.id.live_button_retry).apply {
            setOnClickListener(this@LiveBlog)
        }

        // ConcatAdapter stacks the sections in the listed order: countdown, live score, status
        // bar, posts, then the "more" button.
        findViewById<RecyclerView>(R.id.live_blog_recycler_view).apply {
            isNestedScrollingEnabled = nestedScrolling
            layoutManager = LinearLayoutManager(context)
            adapter = ConcatAdapter(
                liveBlogAdapterCountDown,
                liveBlogAdapterLiveScore,
                liveBlogAdapterStatusBar,
                liveBlogPostsAdapter,
                liveBlogAdapterMore
            )
        }
    }

    /**
     * Wraps the parent's state under its own key next to the paging size, both slugs and the
     * loaded Cached, which must be Parcelable for putParcelable.
     */
    override fun onSaveInstanceState(): Bundle = Bundle().apply {
        putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
        putLong(INSTANCE_STATE_TOTAL_PER_PAGE, totalPerPage)
        putString(INSTANCE_STATE_PUBLISHER_SLUG, publisherSlug)
        putString(INSTANCE_STATE_EVENT_SLUG, eventSlug)
        putParcelable(INSTANCE_STATE_LIVE, cached)

    }

    /**
     * Restores the fields written by onSaveInstanceState, then passes the nested parent state up.
     * It does not reload or restart streaming, so the list is only refilled by a later start or a
     * retry.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        (state as? Bundle)
            ?.let {
                totalPerPage = it.getLong(INSTANCE_STATE_TOTAL_PER_PAGE)
                publisherSlug = it.getString(INSTANCE_STATE_PUBLISHER_SLUG)
                eventSlug = it.getString(INSTANCE_STATE_EVENT_SLUG)
                cached = it.getParcelable(INSTANCE_STATE_LIVE)
                super.onRestoreInstanceState(it.getParcelable(INSTANCE_STATE_KEY))
            }
    }

    /**
     * Retries with the slugs saved by start or by state restore. Null slugs are passed through to
     * the cache repository as they are.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.live_button_retry -> loadCached(publisherSlug, eventSlug)
        }
    }

    /**
     * A position outside the live score list yields null, so nothing runs and the host callback is
     * not called either.
     */
    override fun onLiveScoreItemClick(view: View?, position: Int) {
        liveBlogAdapterLiveScore.currentList.getOrNull(position)?.let {
            // Both ids come from the loaded event and may be null if no load has succeeded yet.
            val eventId = cached?.eventInfo?.key
            val officialEventId = cached?.eventInfo?.officialEvent?.externalId
            when (view?.id) {
                // Sends a vote for team A, using the score row's matchId. Success needs no
                // handling here; a failure posts ERROR_VOTE_TEAM.
                R.id.simple_livescore_card_button_vote_team_a -> {
                    compositeDisposable.add(
                        RealTimeData.instance().voteRepository.sendVote(
                            player = PlayerVote.PLAYER_A,
                            eventId = eventId,
                            officialEventId = officialEventId,
                            matchId = it.matchId,
                            userId = Analytics.userId()
                        ).subscribe({

                        }, { throwable ->
                            loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_VOTE_TEAM, throwable))
                        })
                    )
                }
                // Same as team A except for PLAYER_B.
                R.id.simple_livescore_card_button_vote_team_b -> {
                    compositeDisposable.add(
                        RealTimeData.instance().voteRepository.sendVote(
                            player = PlayerVote.PLAYER_B,
                            eventId = eventId,
                            officialEventId = officialEventId,
                            matchId = it.matchId,
                            userId = Analytics.userId()
                        ).subscribe({

                        }, { throwable ->
                            loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_VOTE_TEAM, throwable))
                        })
                    )
                }
            }
            // Forwarded for every view id in a valid row, including ids that matched neither vote
            // button.
            liveBlogCallback?.onItemClick(view, position)
        }
    }

    /**
     * Handles vote buttons inside a prediction post. The prediction's own id is sent as the
     * matchId.
     */
    override fun onPredictionItemClick(view: View?, position: Int) {
        liveBlogPostsAdapter.currentList.getOrNull(position)?.let {
            val prediction = it.prediction
            // Posts without a prediction are ignored completely, including the host callback.
            if (prediction != null) {
                val eventId = cached?.eventInfo?.key
                val officialEventId = cached?.eventInfo?.officialEvent?.externalId
                when (view?.id) {
                    // Failures here post ERROR_VOTE_PREDICTION, which keeps them apart from live
                    // score vote errors.
                    R.id.simple_livescore_card_button_vote_team_a -> {
                        compositeDisposable.add(
                            RealTimeData.instance().voteRepository.sendVote(
                                player = PlayerVote.PLAYER_A,
                                eventId = eventId,
                                officialEventId = officialEventId,
                                matchId = prediction.id,
                                userId = Analytics.userId()
                            ).subscribe({

                            }, { throwable ->
                                loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_VOTE_PREDICTION, throwable))
                            })
                        )
                    }
                    R.id.simple_livescore_card_button_vote_team_b -> {
                        compositeDisposable.add(
                            RealTimeData.instance().voteRepository.sendVote(
                                player = PlayerVote.PLAYER_B,
                                eventId = eventId,
                                officialEventId = officialEventId,
                                matchId = prediction.id,
                                userId = Analytics.userId()
                            ).subscribe({

                            }, { throwable ->
                                loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_VOTE_PREDICTION, throwable))
                            })
                        )
                    }
                }
                liveBlogCallback?.onItemClick(view, position)
            }
        }
    }

    /**
     * Handles clicks on nested items. positionParent picks the post and positionChild is the
     * chosen poll option's index.
     */
    override fun onItemClick(view: View?, positionParent: Int, positionChild: Int) {
        liveBlogPostsAdapter.currentList.getOrNull(positionParent)?.let {
            // A missing site id or post key becomes an empty string, but eventId stays nullable.
            val siteId = cached?.eventInfo?.siteId.orEmpty()
            val key = it.key.orEmpty()
            val eventId = cached?.eventInfo?.key
            when (view?.id) {
                // Saves the poll answer under option index positionChild. A failure posts
                // ERROR_POLL_VOTE.
                R.id.poll_card_view_holder_option -> {
                    compositeDisposable.add(
                        RealTimeData.instance().reactionsRepository
                            .savePoll(
                                indexOption = positionChild,
                                publisherId = siteId,
                                itemId = key,
                                eventId = eventId,
                                userId = Analytics.userId()
                            ).subscribe({

                            }, { throwable ->
                                loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_POLL_VOTE, throwable))
                            })
                    )
                }
            }
            // Forwarded with both positions once the poll request has been dispatched.
            liveBlogCallback?.onItemClick(view, positionParent, positionChild)
        }
    }

    /**
     * Handles clicks on a post row, a "more" button or the order toggle. The post at position must
     * exist, or nothing runs.
     */
    override fun onItemClick(view: View?, position: Int) {
        liveBlogPostsAdapter.currentList.getOrNull(position)?.run {
            val siteId = cached?.eventInfo?.siteId.orEmpty()
            val eventId = cached?.eventInfo?.key
            val itemId = key.orEmpty()
            when (view?.id) {
                // Doubles the page size and restarts the posts stream with the new limit. Starting
                // from 12, clicks give 24, then 48, then 96.
                R.id.live_blog_view_holder_more_button_more -> {
                    totalPerPage += totalPerPage
                    startStreamingPosts(
                        eventId = cached?.eventInfo?.key,
                        officialEventId = cached?.eventInfo?.officialEvent?.externalId,
                        orderBy = cached?.eventInfo?.pbpSort,
                        sportId = cached?.eventInfo?.sport?.id,
                        statusBar = cached?.eventInfo?.statusBar,
                        scoreBar = cached?.eventInfo?.scoreBar,
                        autoScore = cached?.eventInfo?.autoScore,
                        totalPerPage = totalPerPage,
                        scorerList = cached?.eventInfo?.scoresList
                    )

                    // The PAGINATION value counts rows currently in the posts and live score
                    // lists, while CURRENT_DISPLAYING is the event's configured pagination.
                    Analytics.instance().track(
                        event = LiveBlogAnalyticsKey.LOAD_MORE.value,
                        hashMapOf(
                            LiveBlogAnalyticsKey.PAGINATION.value
                                    to "${liveBlogPostsAdapter.currentList.size + liveBlogAdapterLiveScore.currentList.size}",
                            LiveBlogAnalyticsKey.CURRENT_DISPLAYING.value
                                    to "${cached?.eventInfo?.pagination}"
                        )
                    )
                }
                // Flips the sort and writes it back into the cached event, so later restarts keep
                // it. NEWEST becomes OLDEST, and anything else normalizes and becomes NEWEST.
                R.id.live_blog_view_holder_live_text_view_order -> {
                    cached?.eventInfo?.pbpSort = OrderBy.normalize(cached?.eventInfo?.pbpSort).let {
                        if (it == OrderBy.NEWEST) OrderBy.OLDEST.value else OrderBy.NEWEST.value
                    }

                    // Restarts the stream so rows arrive in the new order. findPostsByOrder also
                    // reads the updated pbpSort.
                    startStreamingPosts(
                        eventId = cached?.eventInfo?.key,
                        officialEventId = cached?.eventInfo?.officialEvent?.externalId,
                        orderBy = cached?.eventInfo?.pbpSort,
                        sportId = cached?.eventInfo?.sport?.id,
                        statusBar = cached?.eventInfo?.statusBar,
                        scoreBar = cached?.eventInfo?.scoreBar,
                        autoScore = cached?.eventInfo?.autoScore,
                        totalPerPage = totalPerPage,
                        scorerList = cached?.eventInfo?.scoresList
                    )
                }
                // The post key is sent as both itemId and postId. The stream's reaction lookup
                // later sets thumbsUpVoted from the stored reaction.
                R.id.basic_card_text_view_thumbs_up -> {
                    compositeDisposable.add(
                        RealTimeData.instance().reactionsRepository
                            .saveThumbsUp(
                                publisherId = siteId,
                                itemId = itemId,
                                postId = itemId,
                                eventId = eventId,
                                userId = Analytics.userId()
                            ).subscribe({

                            }, {

                            })
                    )
                }
                // Same call shape as thumbs up, for the thumbs down reaction.
                R.id.basic_card_text_view_thumbs_down -> {
                    compositeDisposable.add(
                        RealTimeData.instance().reactionsRepository
                            .saveThumbsDown(
                                publisherId = siteId,
                                itemId = itemId,
                                postId = itemId,
                                eventId = eventId,
                                userId = Analytics.userId()
                            ).subscribe({

                            }, {

                            })
                    )
                }
                // Claps send no postId, unlike thumbs up and thumbs down.
                R.id.basic_card_text_view_claps -> {
                    compositeDisposable.add(
                        RealTimeData.instance().reactionsRepository
                            .saveClap(
                                publisherId = siteId,
                                itemId = itemId,
                                eventId = eventId,
                                userId = Analytics.userId()
                            ).subscribe({

                            }, {

                            })
                    )
                }
            }
            // Forwarded for any view id in the row once the matching action has been dispatched.
            liveBlogCallback?.onItemClick(view, position)
        }
    }

    /**
     * Runs only when start registered a lifecycle owner. The observer is removed first, then
     * streams, one-shot work, the timer and the host callback are released.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun onDestroy() {
        stopLifecycleOwner()
        stopStreaming()
        compositeDisposable.dispose()
        countDownTimer?.cancel()
        countDownTimer = null
        liveBlogCallback = null
    }

    /**
     * Entry point. It fails fast if configure has not run, records the slugs for retry and state
     * saving, then starts the first load.
     */
    fun start(
        publisherSlug: String,
        eventSlug: String,
        lifecycleOwner: LifecycleOwner? = null,
        liveBlogCallback: LiveBlogCallback? = null
    ) {
        isInitialized()
        // Registering as an observer is what makes onDestroy fire. Without an owner, cleanup never
        // runs on its own.
        lifecycleOwner?.lifecycle?.addObserver(this)
        this.liveBlogCallback = liveBlogCallback
        this.publisherSlug = publisherSlug
        this.eventSlug = eventSlug
        // The posts adapter holds the owner, and stopLifecycleOwner later uses it to unregister
        // this observer.
        liveBlogPostsAdapter.lifecycleOwner = lifecycleOwner
        loadCached(publisherSlug, eventSlug)
    }

    /**
     * zip emits once both sources have emitted, pairing the user's reactions for the event with
     * its votes. When no votes are needed, loadVotes supplies an empty Votes so the pair still
     * forms.
     */
    private fun loadReactionsAndVotes(eventInfo: EventInfo?, postsList: List<Posts>?): Observable<Pair<List<Reactions>, Votes>> =
        Observable.zip(
            RealTimeData.instance().reactionsRepository
                .findAll(eventId = eventInfo?.key, userId = Analytics.userId()),
            loadVotes(
                eventId = eventInfo?.key,
                officialEventId = eventInfo?.officialEvent?.externalId,
                sportId = eventInfo?.sport?.id,
                scoreBar = eventInfo?.scoreBar,
                postsList = postsList,
                scorerList = eventInfo?.scoresList
            ),
            BiFunction<List<Reactions>, Votes, Pair<List<Reactions>, Votes>> { reactionsList, votes ->
                Pair(reactionsList, votes)
            }
        )

    /**
     * Shows the spinner and hides retry and the list while the cached event, reactions and votes
     * load together.
     */
    private fun loadCached(publisherSlug: String?, eventSlug: String?) {
        findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).visible()
        goneViews(
            findViewById(R.id.live_button_retry),
            findViewById(R.id.live_blog_recycler_view)
        )
        // For each Cached emission, the inner reactions-and-votes stream is subscribed and each
        // result is joined with that Cached into a Triple.
        compositeDisposable.add(
            RealTimeData.instance().cachedRepository
                .load(publisherSlug = publisherSlug, eventSlug = eventSlug)
                .flatMap(
                    { loadReactionsAndVotes(it.eventInfo, it.postsList) },
                    BiFunction<Cached, Pair<List<Reactions>, Votes>, Triple<Cached, List<Reactions>, Votes>> { loaded, reactionsAndVotes ->
                        Triple(loaded, reactionsAndVotes.first, reactionsAndVotes.second)
                    }
                ).subscribe({
                    // Inside this block, `this` is the possibly null eventInfo, and `it` is the
                    // Triple.
                    with(it.first.eventInfo) {
                        cached = it.first
                        // The server's pagination wins over the current page size. When eventInfo
                        // or pagination is null, the old value, 12 at first, is kept.
                        totalPerPage = this?.pagination ?: totalPerPage
                        liveBlogAdapterLiveScore.setCached(it.first)
                        liveBlogAdapterLiveScore.setVotes(it.third)
                        liveBlogPostsAdapter.setCached(it.first)
                        liveBlogPostsAdapter.setVotes(it.third)
                        liveBlogAdapterStatusBar.setCached(it.first)

                        // A missing startDate becomes 0, which always counts as already started,
                        // so no countdown shows.
                        startCountDown(startDate = this?.startDate ?: 0L, hexColorTitle = this?.timeTitleColor)

                        // Starts live posts. The list only becomes visible when this stream first
                        // emits.
                        startStreamingPosts(
                            eventId = this?.key,
                            officialEventId = this?.officialEvent?.externalId,
                            orderBy = this?.pbpSort,
                            sportId = this?.sport?.id,
                            statusBar = this?.statusBar,
                            scoreBar = this?.scoreBar,
                            autoScore = this?.autoScore,
                            totalPerPage = totalPerPage,
                            scorerList = this?.scoresList
                        )
                    }
                }, {
                    // On failure, hides the spinner and list and shows retry, which calls
                    // loadCached again.
                    loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_LOAD_CACHE, it))
                    goneViews(
                        findViewById(R.id.live_blog_progress),
                        findViewById(R.id.live_blog_recycler_view)
                    )
                    findViewById<AppCompatButton>(R.id.live_button_retry).visible()
                })
        )
    }

    /**
     * Only posts with a poll are touched. The user's choice comes from the first reaction whose
     * itemId matches the post key, so a stored value of poll/2 gives indexVote 2.
     */
    private fun updateVotePollCard(postsList: List<Posts>, reactionsList: List<Reactions>?) {
        postsList.forEach { posts ->
            posts.poll?.let {
                val optionSelected = reactionsList
                    ?.firstOrNull { posts.key == it.itemId }
                    ?.reaction
                // The chosen option index is stored in the reaction as "poll/<index>"
                posts.indexVote = RegexManager.extractItem("poll/(\\d+)", optionSelected, 1)?.toInt()
            }
        }
    }

    /**
     * Sets both flags on every post. Each is false when no matching reaction exists or the
     * reaction belongs to another user id.
     */
    private fun updateVoteBasicCard(postsList: List<Posts>, reactionsList: List<Reactions>?) {
        postsList.forEach { posts ->
            val reaction = reactionsList?.firstOrNull { posts.key == it.itemId }
            posts.thumbsUpVoted = (reaction?.reaction == "thumbs_up" && reaction.userId == Analytics.userId())
            posts.thumbsDownVoted = (reaction?.reaction == "thumbs_down" && reaction.userId == Analytics.userId())
        }
    }

    /**
     * Unregisters from the owner stored on the posts adapter, so ON_DESTROY cannot reach this view
     * again through that owner.
     */
    private fun stopLifecycleOwner() {
        liveBlogPostsAdapter.lifecycleOwner?.lifecycle?.removeObserver(this)
        liveBlogPostsAdapter.lifecycleOwner = null
    }

    /**
     * Nulling the handles after disposing means a later start creates fresh subscriptions instead
     * of disposing stale ones.
     */
    private fun stopStreaming() {
        listenerRegistrationPlayByPlay?.dispose()
        listenerRegistrationLiveScore?.dispose()
        listenerRegistrationPlayByPlay = null
        listenerRegistrationLiveScore = null
    }

    /**
     * Keeps only posts whose card is null. Everything downstream except startLiveScore receives
     * this filtered list.
     */
    private fun removerPostsInvalid(postsList: List<Posts>): List<Posts> = postsList.filter {
        it.card == null
    }

    /**
     * The status bar holds at most one post, picked by findPostsByOrder, and is emptied when the
     * flag is not true or no post qualifies.
     */
    private fun fillStatusBar(statusEnable: Boolean?, postsList: List<Posts>) {
        val posts = findPostsByOrder(postsList)
        if (statusEnable == true && posts != null) {
            liveBlogAdapterStatusBar.submitList(listOf(posts))
        } else {
            liveBlogAdapterStatusBar.submitList(emptyList())
        }
    }

    /**
     * The countdown shows only while the start date is in the future, and the timer drives the
     * countdown adapter once per second.
     */
    private fun startCountDown(startDate: Long, hexColorTitle: String?) {
        if (shouldShowCountDown(startDate)) {
            liveBlogAdapterCountDown.run {
                setBackgroundColor(hexColorTitle)
                setEnable(true)
            }
            // Runs for the time remaining until start. For example, a start 90,000 ms away gives
            // about 90 ticks before onFinish hides the section.
            countDownTimer = object : CountDownTimer(startDate - System.currentTimeMillis(), COUNT_DOWN_INTERVAL) {
                override fun onFinish() {
                    liveBlogAdapterCountDown.setEnable(false)
                }

                override fun onTick(millisUntilFinished: Long) {
                    liveBlogAdapterCountDown.run {
                        setCountDown(millisUntilFinished)
                        // The adapter is refreshed in full on each tick so the shown remaining
                        // time updates.
                        notifyDataSetChanged()
                    }
                }
            }.start()
        } else {
            // An event that has already started cancels any running timer and hides the section.
            countDownTimer?.cancel()
            liveBlogAdapterCountDown.setEnable(false)
        }
    }

    /**
     * The countdown is shown exactly when the event has not started yet.
     */
    private fun shouldShowCountDown(startDate: Long): Boolean = !eventAlreadyStarted(startDate)

    /**
     * The live score shows only when all four hold: score bar enabled, a SPORT category, no
     * prediction post in the list, and at least one score with both teams set.
     */
    private fun shouldLiveScore(
        sportId: String?,
        scoreBar: Boolean?,
        postsList: List<Posts>?,
        scorerList: List<Scores>?
    ) = (
            scoreBar == true
                    && SportCategory.normalize(sportId) == SportCategory.SPORT
                    && !hasPredictionPost(postsList)
                    && hasScores(scorerList)
            )

    /**
     * Streaming needs autoScore set to true and at least one non-empty event id, official or
     * internal.
     */
    private fun shouldStreamingLiveScore(
        autoScore: Boolean?,
        officialEventId: String?,
        eventId: String?
    ): Boolean = (
            autoScore == true
                    && (!officialEventId.isNullOrEmpty()
                    || !eventId.isNullOrEmpty())
            )

    /**
     * True as soon as any post normalizes to PREDICTION_CARD. A null list gives false.
     */
    private fun hasPredictionPost(postsList: List<Posts>?): Boolean = postsList
        ?.firstOrNull { PostsType.normalize(it) == PostsType.PREDICTION_CARD }
        ?.let { true }
        ?: false

    /**
     * Strictly greater, so an event whose start equals the current millisecond still counts as not
     * started.
     */
    private fun eventAlreadyStarted(startDate: Long) =
        System.currentTimeMillis() > startDate

    /**
     * Picks the newest regular post, skipping pinned and summary posts. Under NEWEST that is the
     * first such post in the list; otherwise it is the last.
     */
    private fun findPostsByOrder(postsList: List<Posts>): Posts? =
        if (OrderBy.normalize(cached?.eventInfo?.pbpSort) == OrderBy.NEWEST) {
            postsList.firstOrNull {
                BasicCardState.normalize(it.priority) != BasicCardState.PINNED
                        && BasicCardState.normalize(it.priority) != BasicCardState.SUMMARY
            }
        } else {
            postsList.lastOrNull {
                BasicCardState.normalize(it.priority) != BasicCardState.PINNED
                        && BasicCardState.normalize(it.priority) != BasicCardState.SUMMARY
            }
        }

    /**
     * Counts only scores with both teamA and teamB. A null or all-partial list gives false.
     */
    private fun hasScores(scorerList: List<Scores>?) =
        !scorerList?.filter { it.teamA != null && it.teamB != null }.isNullOrEmpty()

    /**
     * Fetches votes only when a live score or a prediction card will be shown, because only those
     * views show votes.
     */
    private fun loadVotes(
        eventId: String?,
        officialEventId: String?,
        sportId: String?,
        scoreBar: Boolean?,
        postsList: List<Posts>?,
        scorerList: List<Scores>?
    ): Observable<Votes> {
        return if (
            shouldLiveScore(
                sportId = sportId,
                scoreBar = scoreBar,
                postsList = postsList,
                scorerList = scorerList
            ) || hasPredictionPost(postsList)) {
            RealTimeData.instance().voteRepository.loadVotes(
                eventId = eventId,
                officialEventId = officialEventId,
                userId = Analytics.userId()
            )
        } else {
            // Emits one empty Votes so the zip in loadReactionsAndVotes can still complete its
            // pair.
            Observable.just(Votes())
        }
    }

    /**
     * Decides the live score section on each posts update: a streaming feed, the static scores
     * from the cached event, or an empty list.
     */
    private fun startLiveScore(
        eventId: String?,
        officialEventId: String?,
        sportId: String?,
        scoreBar: Boolean?,
        autoScore: Boolean?,
        postsList: List<Posts>?,
        scorerList: List<Scores>?
    ) {
        if (shouldLiveScore(
                sportId = sportId,
                scoreBar = scoreBar,
                postsList = postsList,
                scorerList = scorerList
            )
        ) {
            if (shouldStreamingLiveScore(
                    autoScore = autoScore,
                    officialEventId = officialEventId,
                    eventId = eventId
                )
            ) {
                startStreamingLiveScore(
                    eventId = eventId,
                    officialEventId = officialEventId
                )
            } else {
                // Without streaming, the scores list from the cached event is shown as loaded.
                liveBlogAdapterLiveScore.submitList(scorerList)
            }
        } else {
            liveBlogAdapterLiveScore.submitList(emptyList())
        }
    }

    /**
     * Restarts the realtime posts query with the current order and limit. Each emission refreshes
     * the reactions, live score, status bar and posts sections.
     */
    private fun startStreamingPosts(
        eventId: String?,
        officialEventId: String?,
        orderBy: String?,
        sportId: String?,
        statusBar: Boolean?,
        autoScore: Boolean?,
        scoreBar: Boolean?,
        totalPerPage: Long,
        scorerList: List<Scores>?
    ) {
        // Disposing the previous stream first keeps a single posts subscription alive across
        // "more" clicks and sort changes.
        listenerRegistrationPlayByPlay?.dispose()
        // For every posts emission, the user's reactions are fetched again and paired with that
        // posts list.
        listenerRegistrationPlayByPlay = RealTimeData.instance().playByPlay.realtime(
            eventId = eventId,
            orderBy = OrderBy.normalize(orderBy),
            limit = totalPerPage
        ).flatMap(
            Function<List<Posts>, Observable<List<Reactions>>> {
                RealTimeData.instance().reactionsRepository
                    .findAll(eventId = eventId, userId = Analytics.userId())
            },
            BiFunction<List<Posts>, List<Reactions>, Pair<List<Posts>, List<Reactions>>> { postsList, reactionsList ->
                Pair(postsList, reactionsList)
            }
        ).subscribe({
            // The first emission swaps the spinner for the list, and later emissions repeat this
            // harmlessly.
            goneViews(
                findViewById(R.id.live_blog_progress),
                findViewById(R.id.live_button_retry)
            )
            findViewById<RecyclerView>(R.id.live_blog_recycler_view).visible()
            val postsList = it.first
            val reactionsList = it.second
            val postsListFiltered = removerPostsInvalid(postsList = postsList)
            // This receives the unfiltered list, so a prediction post here still blocks the live
            // score.
            startLiveScore(
                eventId = eventId,
                officialEventId = officialEventId,
                sportId = sportId,
                scoreBar = scoreBar,
                autoScore = autoScore,
                postsList = postsList,
                scorerList = scorerList
            )
            fillStatusBar(
                statusEnable = statusBar,
                postsList = postsListFiltered
            )
            // The vote flags are written onto the post objects before they are submitted, so rows
            // render the user's own reactions.
            updateVoteBasicCard(postsList = postsListFiltered, reactionsList = reactionsList)
            updateVotePollCard(postsList = postsListFiltered, reactionsList = reactionsList)
            liveBlogPostsAdapter.submitList(postsListFiltered)
        }, {
            loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_STREAMING_POSTS, it))
        })
    }

    /**
     * Replaces any running live score stream. Each emission replaces the whole live score list,
     * and an error posts ERROR_STREAMING_LIVE_SCORE.
     */
    private fun startStreamingLiveScore(eventId: String?, officialEventId: String?) {
        listenerRegistrationLiveScore?.dispose()
        listenerRegistrationLiveScore = RealTimeData.instance().liveScoreRepository.realtime(
            eventId = eventId,
            officialEventId = officialEventId
        ).subscribe({
            liveBlogAdapterLiveScore.submitList(it)
        }, {
            loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_STREAMING_LIVE_SCORE, it))
        })
    }
}
