// Stand-in for the im.arena.basiccard module, which no registry serves: the card states that the
// live blog reads from a post's priority.
package im.arena.basiccard

enum class BasicCardState {
    PINNED, SUMMARY, NORMAL;

    companion object {
        fun normalize(value: String?) = values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: NORMAL
    }
}
