package fr.calnovio.app

import android.Manifest.permission.POST_NOTIFICATIONS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here (not part of the test run):
 * mvn -q test -Dtest=RunApp -Drss.url=http://127.0.0.1:8000/feed.xml
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        startWorkManager(app)
        // As the user would at the prompt.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        launchApp(app)
        runScheduledCheck(app)
        println("Notification : " + (postedNotification(app)?.summary() ?: "aucune"))
    }
}
