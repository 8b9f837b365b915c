package fr.calnovio.app

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Serves [body] with [status] on 127.0.0.1 and points RssReader's rss.url setting at it. */
class FeedServer : AutoCloseable {
    @Volatile var status = 200
    @Volatile var body = rss()
    @Volatile var userAgent: String? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/feed.xml") { exchange ->
            userAgent = exchange.requestHeaders.getFirst("User-Agent")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
        System.setProperty("rss.url", "http://127.0.0.1:${address.port}/feed.xml")
    }

    override fun close() = server.stop(0)
}

/** A feed whose items have the given guids. */
fun rss(vararg ids: String) = "<rss><channel><title>Calendrier</title>" +
    ids.joinToString("") { "<item><guid>$it</guid><title>Balade $it</title></item>" } + "</channel></rss>"

/** Opens the app as the launcher does: the MAIN/LAUNCHER activity that the manifest declares. */
fun launchApp(app: Application): Activity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/** Robolectric runs no content provider, so WorkManager is started by work-testing's helper. */
fun startWorkManager(app: Application) = WorkManagerTestInitHelper.initializeTestWorkManager(
    app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
)

/**
 * Fires the check that the app scheduled through work-testing's TestDriver, the device's scheduler
 * here. A check runs once the main looper starts it, on another thread: each is awaited.
 */
fun runScheduledCheck(app: Application) {
    val workManager = WorkManager.getInstance(app)
    val id = workManager.getWorkInfosForUniqueWork(MainActivity.RSS_CHECK_WORK_NAME).get().single().id
    val awaitCheck = {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (workManager.getWorkInfoById(id).get()!!.state == WorkInfo.State.RUNNING)
    }
    awaitCheck()
    val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
    driver.setAllConstraintsMet(id)
    driver.setPeriodDelayMet(id)
    awaitCheck()
}

fun postedNotification(app: Application): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)

fun Notification.summary() = "${extras.getCharSequence(Notification.EXTRA_TITLE)} : " +
    "${extras.getCharSequence(Notification.EXTRA_TEXT)} (number $number)"
