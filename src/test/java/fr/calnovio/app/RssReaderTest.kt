/*
 * Calls RssReader.readEvents against a local FeedServer. It checks how items become RssEvent
 * values and which request header is sent. It also checks what happens on a non-200 status and on
 * malformed XML.
 */
package fr.calnovio.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RssReaderTest {
    private val feed = FeedServer()

    @After
    fun stop() = feed.close()

    @Test
    fun itemsBecomeTrimmedEventsIdentifiedByGuidLinkOrTitle() {
        // The channel's own title and link must not produce an event; only item elements do.
        feed.body = """<rss><channel><title>Calendrier</title><link>https://rides.example/</link>
            <item><title> Balade A </title><link>https://rides.example/a</link><guid> a </guid>
              <pubDate> Sat, 05 Apr 2025 09:00:00 +0200 </pubDate></item>
            <item><title>Balade B</title><link> https://rides.example/b </link></item>
            <item><title> Balade C </title></item>
            <item><title> </title><link></link><guid> </guid></item>
            </channel></rss>"""

        // The id falls back from guid to link to title, each trimmed; a missing pubDate becomes an
        // empty string, and an item whose fields are all blank is dropped.
        assertEquals(
            listOf(
                RssEvent("a", "Balade A", "https://rides.example/a", "Sat, 05 Apr 2025 09:00:00 +0200"),
                RssEvent("https://rides.example/b", "Balade B", "https://rides.example/b", ""),
                RssEvent("Balade C", "Balade C", "", "")
            ),
            RssReader.readEvents()
        )
        assertEquals("CalnoVio Android App", feed.userAgent)
    }

    @Test
    fun nonOkAnswerGivesNoEventsAndMalformedXmlThrows() {
        // A 503 gives an empty list rather than an exception.
        feed.status = 503
        assertEquals(emptyList<RssEvent>(), RssReader.readEvents())

        feed.status = 200
        // The unclosed title makes the parser fail, and readEvents lets that exception through.
        feed.body = "<rss><channel><item><title>Balade</item></channel></rss>"
        assertThrows(Exception::class.java) { RssReader.readEvents() }
    }
}
