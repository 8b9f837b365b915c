/*
 * Drives MainActivity the way the launcher would under Robolectric. It checks the manifest's
 * launcher entry, label and theme. It checks that a launch requests POST_NOTIFICATIONS and
 * enqueues one unique periodic check, which a relaunch keeps. Once permission is granted, a
 * scheduled check against a local FeedServer must post the unread summary.
 */
package fr.calnovio.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import androidx.work.WorkManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each launch because MainActivity.onCreate calls WorkManager.getInstance, which
     * needs the test instance in place first.
     */
    @Before
    fun setUp() = startWorkManager(app)

    @Test
    fun launchAsksForNotificationsAndSchedulesTheCheckOnce() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, info.name)
        assertEquals("Rhône Balades Moto", info.loadLabel(app.packageManager).toString())
        assertEquals(R.style.Theme_RhôneBaladesMoto, info.themeResource)

        // The FeedServer points rss.url at itself when it is built, and use stops it even if an
        // assertion fails.
        FeedServer().use { feed ->
            feed.body = rss("a", "b", "c")
            val activity = launchApp(app)
            assertArrayEquals(
                arrayOf(POST_NOTIFICATIONS),
                shadowOf(activity).lastRequestedPermission.requestedPermissions
            )
            val workManager = WorkManager.getInstance(app)
            val scheduled = workManager.getWorkInfosForUniqueWork(MainActivity.RSS_CHECK_WORK_NAME).get()
            assertEquals(1, scheduled.size)
            launchApp(app)
            // Comparing ids rather than sizes shows that KEEP left the first request in place
            // instead of swapping it for a new one.
            assertEquals(
                scheduled.map { it.id },
                workManager.getWorkInfosForUniqueWork(MainActivity.RSS_CHECK_WORK_NAME).get().map { it.id }
            )

            // The user grants the permission, then the feed gets a new event before the next check.
            shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
            feed.body = rss("a", "b", "c", "d")
            runScheduledCheck(app)
            // Four holds either way: a run without permission stores a, b and c as 3 and the later
            // run adds d, or a single run sees all four ids.
            assertEquals("Rhône Balades Moto : 4 nouveaux événements (number 4)", postedNotification(app)!!.summary())
        }
    }
}
