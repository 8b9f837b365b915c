/*
 * Runs RssCheckWorker directly, without scheduling, against a local FeedServer. Each test then
 * reads back the known ids and unread count the worker left in rss_prefs, and the notification it
 * posted, if any. The calls to check within a test share that state, so their order matters.
 */
package fr.calnovio.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RssCheckWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("rss_prefs", Context.MODE_PRIVATE)
    private val feed = FeedServer()

    @After
    fun stop() = feed.close()

    /**
     * The body is set first so that this doWork sees the new feed; runBlocking is needed because
     * doWork is a suspend function here.
     */
    private fun check(vararg ids: String): Result {
        feed.body = rss(*ids)
        return runBlocking { TestListenableWorkerBuilder<RssCheckWorker>(app).build().doWork() }
    }

    /**
     * The defaults null and 0 stand for "never written", which the empty-fetch test confirms
     * separately through prefs.all.
     */
    private fun stored() = prefs.getStringSet("known_event_ids", null) to prefs.getInt("unread_count", 0)

    private fun shown() = postedNotification(app)?.summary()

    @Test
    fun firstCheckCountsEverythingThenOnlyNewIdsCount() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)

        assertEquals(Result.success(), check("a", "b", "c"))
        assertEquals(setOf("a", "b", "c") to 3, stored())
        assertEquals("Rhône Balades Moto : 3 nouveaux événements (number 3)", shown())

        // Only d is new, so the count grows from 3 to 3 + 1 = 4 instead of restarting at 1.
        assertEquals(Result.success(), check("a", "b", "c", "d"))
        assertEquals(setOf("a", "b", "c", "d") to 4, stored())
        assertEquals("Rhône Balades Moto : 4 nouveaux événements (number 4)", shown())

        // Clearing first makes a null from shown() prove that this check posted nothing, rather
        // than finding the earlier notification.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        assertEquals(Result.success(), check("a", "b", "d"))
        // c has left the feed but stays among the known ids, and with no new id the count stays at
        // 4.
        assertEquals(setOf("a", "b", "c", "d") to 4, stored())
        assertNull(shown())
    }

    @Test
    fun singleEventReadsSingular() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        check("a")
        assertEquals("Rhône Balades Moto : 1 nouvel événement (number 1)", shown())
    }

    @Test
    fun withoutPermissionTheCountIsStoredButNothingShows() {
        // The check still succeeds and stores its count when notifications are not allowed; only
        // the posting is skipped.
        assertEquals(Result.success(), check("a", "b"))
        assertEquals(setOf("a", "b") to 2, stored())
        assertNull(shown())
    }

    @Test
    fun emptyFetchTouchesNothingAndFailedFetchRetries() {
        // An empty feed writes no key at all, so the stored ids and count are not overwritten.
        assertEquals(Result.success(), check())
        assertEquals(emptyMap<String, Any>(), prefs.all)

        // With the server stopped the fetch fails, and the worker asks for a retry without writing
        // anything.
        feed.close()
        assertEquals(Result.retry(), check("a"))
        assertEquals(emptyMap<String, Any>(), prefs.all)
    }
}
