package fr.calnovio.app

import java.net.HttpURLConnection
import java.net.URL
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object RssReader {
    private const val RSS_URL =
        "https://rides.example/syndication/rss/calendar/"

    /**
     * A non-200 response gives an empty list, while network and parse failures are thrown to the
     * caller.
     */
    fun readEvents(): List<RssEvent> {
        val events = mutableListOf<RssEvent>()

        val url = URL(System.getProperty("rss.url", RSS_URL))
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            // Each timeout is 10 seconds, so a stalled server fails the call instead of hanging
            // it.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty(
                "User-Agent",
                "CalnoVio Android App"
            )

            connection.connect()

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return emptyList()
            }

            val factory = XmlPullParserFactory.newInstance()
            // With namespaces on, name is the local name, so prefixed elements with the same local
            // name also match.
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()

            connection.inputStream.use { inputStream ->
                parser.setInput(inputStream, "UTF-8")

                var eventType = parser.eventType
                var insideItem = false
                var currentTag: String? = null

                var title = ""
                var link = ""
                var guid = ""
                var pubDate = ""

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            // Tag names are lowercased, so "pubDate" matches the "pubdate" case.
                            val tagName = parser.name.lowercase()

                            when (tagName) {
                                "item" -> {
                                    insideItem = true
                                    title = ""
                                    link = ""
                                    guid = ""
                                    pubDate = ""
                                }

                                "title" -> {
                                    // Title, link, guid and pubDate outside an item, such as
                                    // channel-level ones, are ignored.
                                    if (insideItem) currentTag = "title"
                                }

                                "link" -> {
                                    if (insideItem) currentTag = "link"
                                }

                                "guid" -> {
                                    if (insideItem) currentTag = "guid"
                                }

                                "pubdate" -> {
                                    if (insideItem) currentTag = "pubDate"
                                }
                            }
                        }

                        XmlPullParser.TEXT -> {
                            if (insideItem) {
                                // Text is appended because one element's content can arrive in
                                // several TEXT events.
                                when (currentTag) {
                                    "title" -> title += parser.text
                                    "link" -> link += parser.text
                                    "guid" -> guid += parser.text
                                    "pubDate" -> pubDate += parser.text
                                }
                            }
                        }

                        XmlPullParser.END_TAG -> {
                            val tagName = parser.name.lowercase()

                            when (tagName) {
                                "title", "link", "guid", "pubdate" -> {
                                    // Clearing the tag stops whitespace between elements being
                                    // added to the last field.
                                    currentTag = null
                                }

                                "item" -> {
                                    // The guid identifies the event, falling back to the link, then the title
                                    val id = when {
                                        guid.isNotBlank() -> guid.trim()
                                        link.isNotBlank() -> link.trim()
                                        else -> title.trim()
                                    }

                                    // Items whose guid, link and title are all blank are dropped.
                                    if (id.isNotBlank()) {
                                        events.add(
                                            RssEvent(
                                                id = id,
                                                title = title.trim(),
                                                link = link.trim(),
                                                date = pubDate.trim()
                                            )
                                        )
                                    }

                                    insideItem = false
                                }
                            }
                        }
                    }

                    eventType = parser.next()
                }
            }
        } finally {
            // The connection is released even on the early return or an exception.
            connection.disconnect()
        }

        return events
    }
}
