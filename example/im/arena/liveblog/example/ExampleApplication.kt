/*
 * Configures the live blog once per process with debug logging. It then stores one event, its four
 * posts and its scores in the shared RealTimeData instance. This lets ExampleActivity's start,
 * which uses the same site id and key, find them without any other setup.
 */
package im.arena.liveblog.example

import android.app.Application
import im.arena.commons.LogLevel
import im.arena.liveblog.LiveBlog
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.EventInfo
import im.arena.realtimedata.model.Poll
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Sport

/**
 * Configures the live blog, then puts one sample event into the in-memory backend stand-in.
 */
class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This must run before any LiveBlog.start; LiveBlogTest shows start throwing
        // IllegalAccessException when no application is configured.
        LiveBlog.logLevel(LogLevel.DEBUG).configure(this)

        val scores = listOf(Scores(matchId = "final", teamA = "Lions", teamB = "Tigers", scoreA = 1, scoreB = 0))
        val eventInfo = EventInfo(
            key = "cup-final", siteId = "arena", sport = Sport("sport"), statusBar = true, scoreBar = true,
            autoScore = true, scoresList = scores, pagination = 12, timeTitleColor = "#C62828"
        )
        // The posts cover the pinned, basic and poll kinds. Poll options are keyed by their index
        // written as a string.
        val posts = listOf(
            Posts(key = "welcome", message = "Welcome to the cup final live blog!", priority = "pinned"),
            Posts(key = "kick-off", message = "Kick-off: the Lions start from the left."),
            Posts(key = "poll", poll = Poll("Who wins the cup?", mapOf("0" to "Lions", "1" to "Tigers"))),
            Posts(key = "goal", message = "GOAL! The Lions lead 1-0 after 12 minutes.")
        )
        RealTimeData.instance().run {
            putEvent("arena", "cup-final", Cached(eventInfo, posts))
            putScores("cup-final", scores)
        }
    }
}
