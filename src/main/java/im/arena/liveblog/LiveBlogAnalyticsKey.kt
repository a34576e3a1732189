/*
 * Names of the event and its parameters sent to analytics when more posts load.
 */
package im.arena.liveblog

enum class LiveBlogAnalyticsKey(val value: String) {
    LOAD_MORE("live_blog_load_more"),
    PAGINATION("pagination"),
    CURRENT_DISPLAYING("current_displaying")
}
