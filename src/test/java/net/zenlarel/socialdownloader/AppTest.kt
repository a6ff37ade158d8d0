package net.zenlarel.socialdownloader

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import net.zenlarel.socialdownloader.ui.main.MainFragment
import net.zenlarel.socialdownloader.ui.main.adapter.AdaptersManager
import net.zenlarel.socialdownloader.views.URLText
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The permission request intent carries its names and results under this key plus "_NAMES" and
 * "_RESULTS".
 */
private const val EXTRA = "android.content.pm.extra.REQUEST_PERMISSIONS"

/** What the job tests share: a local HTTP server on 127.0.0.1 and MainActivity as a user starts it. */
abstract class AppTest {
    /**
     * delayMillis holds back only GET answers; HEAD answers at once.
     */
    class Served(val type: String, val body: ByteArray, val delayMillis: Long = 0)

    /**
     * Concurrent, because server threads read it while a test writes.
     */
    val served = ConcurrentHashMap<String, Served>()
    lateinit var server: HttpServer
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    val fragment: MainFragment get() = MainFragment.getInstance()

    /**
     * Uses the port the system picked, as the server binds to port 0.
     */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Before
    fun startServerAndApp() {
        // Port 0 lets the system choose a free port, so tests never clash on one.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val file = served[exchange.requestURI.path]
            if (file == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", file.type)
                // HEAD gets the length as a header only, with no body, as HTTP requires.
                if (exchange.requestMethod == "HEAD") {
                    exchange.responseHeaders.add("Content-Length", file.body.size.toString())
                    exchange.sendResponseHeaders(200, -1)
                } else {
                    // The delay comes before the headers, so the client receives nothing until it
                    // ends.
                    Thread.sleep(file.delayMillis)
                    exchange.sendResponseHeaders(200, file.body.size.toLong())
                    exchange.responseBody.write(file.body)
                }
            }
            exchange.close()
        }
        // A cached pool keeps one delayed answer from holding up the others.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        // The fragment and the event bus are process-wide: each test starts as a new process would.
        MainFragment::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // One second of idling lets the startup's posted work run.
        idle(1)
    }

    @After
    fun stopAppAndServer() {
        // The activity is paused and stopped but not destroyed.
        controller.pause().stop()
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0)
    }

    /** Lets the main looper run for the given seconds, or until the condition holds. */
    fun idle(seconds: Long, until: () -> Boolean = { false }): Boolean {
        // The deadline is wall-clock, while each round moves the looper clock 100 ms, so looper
        // time runs ahead of real time.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return true
            Thread.sleep(20)
        }
        // One last check, so a condition met on the final step still counts.
        return until()
    }

    /** Waits until the tasks handed to the app's serial executor so far have run. */
    fun serialExecutorDrained() {
        val latch = CountDownLatch(1)
        AdaptersManager.serialExecutor.execute { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
    }

    /** Idles with the screen's motion drawn, as MotionLayout moves its transitions on only while drawn. */
    fun drawn(seconds: Long, until: () -> Boolean): Boolean {
        val motion = activity.findViewById<MotionLayout>(R.id.motionLayout)
        // The bitmap matches the MotionLayout's size, so the view must already be laid out with a
        // nonzero size, or createBitmap throws.
        val canvas = Canvas(Bitmap.createBitmap(motion.width, motion.height, Bitmap.Config.ARGB_8888))
        return idle(seconds) { motion.draw(canvas); until() }
    }

    /** A page that names an image, a video and an audio file, each served with its type and length. */
    fun serveMediaPage(): String {
        // Each file has its own length and fill byte.
        served["/pic.png"] = Served("image/png", ByteArray(300) { 1 })
        served["/clip.mp4"] = Served("video/mp4", ByteArray(2000) { 2 })
        served["/tone.mp3"] = Served("audio/mpeg", ByteArray(1000) { 3 })
        served["/page.html"] = Served("text/html",
            "<html><body><img src=\"pic.png\"><video src=\"clip.mp4\"></video><audio src=\"tone.mp3\"></audio></body></html>".toByteArray())
        return url("/page.html")
    }

    /** Types the text into the URL field and presses Done. */
    fun typeAndGo(text: String) {
        val field = activity.findViewById<URLText>(R.id.text_url)
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    fun fetchMediaPage() {
        typeAndGo(serveMediaPage())
        // Three items are expected: the image, the video and the audio.
        assertTrue(idle(60) { fragment.adaptersManager.backgroundItemList.size == 3 })
        idle(1)
    }

    /** A finger on the grid's item: a tap, or a long press that moves a little (it starts selecting). */
    fun touch(pos: Int, long: Boolean = false) {
        val grid = activity.findViewById<RecyclerView>(R.id.media_rv)
        val v = grid.findViewHolderForAdapterPosition(pos)!!.itemView
        // The down time t is shared by every event, so they form one gesture.
        val (x, y, t) = Triple(v.left + v.width / 2f, v.top + v.height / 2f, SystemClock.uptimeMillis())
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // A second of looper time passes the long-press timeout before the small move.
        if (long) idle(1).also { grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + 1, y, 0)) }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle(1)
    }

    /** Taps the download button and answers the storage permission request it makes. */
    fun downloadAnswering(answer: Int) {
        activity.findViewById<View>(R.id.download_mask).performClick()
        answerPermission(answer)
    }

    /** Answers on the system's permission screen, which the request started. */
    fun answerPermission(answer: Int) {
        val asked = shadowOf(activity).nextStartedActivity
        // The request must ask for storage write and nothing else.
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), asked.getStringArrayExtra("${EXTRA}_NAMES")!!.toList())
        // The grant is recorded before the result arrives, so a later permission check agrees with
        // the answer.
        if (answer == PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // RESULT_OK with the answers array stands in for the system screen's reply.
        shadowOf(activity).receiveResult(asked, RESULT_OK, Intent(asked).putExtra("${EXTRA}_RESULTS", intArrayOf(answer)))
        idle(1)
    }
}
