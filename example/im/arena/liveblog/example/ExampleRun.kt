/*
 * Runs ExampleActivity through a full setup under Robolectric at a fixed screen size, then drains
 * the main looper so the seeded data reaches the list. It prints each laid-out row's texts and
 * whether the progress and retry views are shown. Finally it draws the window into a bitmap and
 * saves it as a PNG.
 */
package im.arena.liveblog.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import im.arena.liveblog.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: launches ExampleActivity under Robolectric, prints what the live
 * blog shows and writes a screenshot to target/example.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Idling runs the queued main-thread work; without it the list would still be empty when
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val liveBlog = activity.liveBlog
        val recyclerView = liveBlog.findViewById<RecyclerView>(R.id.live_blog_recycler_view)
        for (row in 0 until recyclerView.childCount) println("row $row: ${texts(recyclerView.getChildAt(row))}")
        println("progress shown: ${liveBlog.findViewById<View>(R.id.live_blog_progress).isShown}")
        println("retry shown: ${liveBlog.findViewById<View>(R.id.live_button_retry).isShown}")

        val root = activity.window.decorView
        // The qualifiers give 360 by 640 dp at xhdpi, which is twice that in pixels, so the bitmap
        // is 720 by 1280.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/example.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * Walks the view tree depth first and collects the text of every TextView in layout order.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
