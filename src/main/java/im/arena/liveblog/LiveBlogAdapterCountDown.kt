/*
 * Shows a single row of time left before the event starts while enabled, and no row otherwise. The
 * owner supplies the colour and the remaining millis. setCountDown stores the value without
 * notifying, so a new value only shows when the row is next bound.
 */
package im.arena.liveblog

import android.graphics.Color
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One row while enabled, showing the time left until the event starts on the event's colour.
 */
class LiveBlogAdapterCountDown : RecyclerView.Adapter<LiveBlogAdapterCountDown.ViewHolder>() {

    private var backgroundColor = Color.DKGRAY
    private var enable = false
    private var countDown = 0L

    fun setBackgroundColor(hex: String?) {
        // A null hex falls back to dark grey; a string Color.parseColor cannot read makes it
        // throw.
        backgroundColor = hex?.let { Color.parseColor(it) } ?: Color.DKGRAY
    }

    fun setEnable(enable: Boolean) {
        // Notifying only on a real change keeps repeated calls from rebinding the row.
        if (this.enable != enable) {
            this.enable = enable
            notifyDataSetChanged()
        }
    }

    fun setCountDown(millis: Long) {
        countDown = millis
    }

    override fun getItemCount() = if (enable) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(parent.inflate(R.layout.live_blog_view_holder_count_down) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textView.setBackgroundColor(backgroundColor)
        // formatElapsedTime takes whole seconds, so 2500 ms becomes 2 and reads 00:02.
        holder.textView.text = holder.textView.context.getString(
            R.string.live_blog_count_down,
            DateUtils.formatElapsedTime(countDown / 1000)
        )
    }

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
