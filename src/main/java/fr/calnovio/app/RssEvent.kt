package fr.calnovio.app

/**
 * When built by RssReader, id is never blank: it is the guid, else the link, else the title.
 */
data class RssEvent(
    val id: String,
    val title: String,
    val link: String,
    val date: String
)
