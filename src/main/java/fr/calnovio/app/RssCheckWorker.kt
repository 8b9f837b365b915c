package fr.calnovio.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RssCheckWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val PREFS_NAME = "rss_prefs"
        private const val KEY_KNOWN_EVENT_IDS = "known_event_ids"
        private const val KEY_UNREAD_COUNT = "unread_count"
        private const val CHANNEL_ID = "rhone_balades_moto_events"
        private const val NOTIFICATION_ID = 1001
    }

    override suspend fun doWork(): Result {
        return try {
            val events = RssReader.readEvents()

            // An empty result returns before the preferences are touched, so a failed fetch
            // neither counts as the first check nor changes the badge.
            if (events.isEmpty()) {
                println("RSS Rhône Balades Moto : aucun événement récupéré")
                return Result.success()
            }

            val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // No stored set means no check has run yet. The set is copied so it can be extended
            // and stored back.
            val knownIds = prefs.getStringSet(KEY_KNOWN_EVENT_IDS, null)?.toMutableSet()

            if (knownIds == null) {
                // Premier contrôle
                // On initialise un badge d'un seul coup.
                val initialUnreadCount = events.size

                val firstKnownIds = events
                    .map { it.id }
                    .toSet()

                prefs.edit()
                    .putStringSet(KEY_KNOWN_EVENT_IDS, firstKnownIds)
                    .putInt(KEY_UNREAD_COUNT, initialUnreadCount)
                    .apply()

                println("Premier contrôle RSS : $initialUnreadCount événements considérés comme nouveaux")

                showNotification(initialUnreadCount)

                return Result.success()
            }

            val newEvents = events.filter { event ->
                !knownIds.contains(event.id)
            }

            if (newEvents.isNotEmpty()) {
                knownIds.addAll(newEvents.map { it.id })

                // The unread count only grows here. For example, 3 stored plus 2 new events give
                // 5.
                val previousUnreadCount = prefs.getInt(KEY_UNREAD_COUNT, 0)
                val newUnreadCount = previousUnreadCount + newEvents.size

                // Ids are saved before notifying, so if a later step throws and the job retries,
                // these events are no longer new.
                prefs.edit()
                    .putStringSet(KEY_KNOWN_EVENT_IDS, knownIds)
                    .putInt(KEY_UNREAD_COUNT, newUnreadCount)
                    .apply()

                println("RSS Rhône Balades Moto : ${newEvents.size} nouvel(s) événement(s)")
                println("Nombre total d'événements non lus : $newUnreadCount")

                showNotification(newUnreadCount)
            } else {
                println("RSS Rhône Balades Moto : aucun nouvel événement")
            }

            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception, including network and parse errors from RssReader, asks WorkManager
            // to run the job again later.
            Result.retry()
        }
    }

    /**
     * The fixed NOTIFICATION_ID makes each call replace the previous notification with the running
     * total.
     */
    private fun showNotification(unreadCount: Int) {
        createNotificationChannel()

        // From API 33, posting needs POST_NOTIFICATIONS. Without it nothing is shown, but the
        // count is already stored.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            applicationContext.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            println("Permission de notification non accordée")
            return
        }

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Rhône Balades Moto")
            .setContentText(
                if (unreadCount == 1) {
                    "1 nouvel événement"
                } else {
                    "$unreadCount nouveaux événements"
                }
            )
            .setNumber(unreadCount)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        NotificationManagerCompat.from(applicationContext)
            .notify(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Creating an existing channel again has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Événements Rhône Balades Moto",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notifications des nouveaux événements"
            }

            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.createNotificationChannel(channel)
        }
    }
}
