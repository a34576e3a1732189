/*
 * Pairs a loading state with the error that caused it, if any.
 */
package im.arena.liveblog

data class LiveBlogViewData(val state: LiveBlogState, val throwable: Throwable?)
