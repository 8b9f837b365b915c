package fr.calnovio.app

import android.app.Activity
import android.os.Build
import android.os.Bundle
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class MainActivity : Activity() {

    companion object {
        const val RSS_CHECK_WORK_NAME = "rss_check"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 33, RssCheckWorker can only notify once the user has granted this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        // KEEP leaves a check already scheduled by an earlier launch in place.
        val request = PeriodicWorkRequestBuilder<RssCheckWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(applicationContext)
            .enqueueUniquePeriodicWork(RSS_CHECK_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
