package com.pellavio.app.utils

import org.json.JSONArray

/** One document of a "multi_document" message. */
data class MultiDocumentItem(val url: String, val name: String)

/**
 * The documents of a "multi_document" message's JSON array: entries are objects with "url" (and
 * "name") or plain URLs. Entries without a URL are left out; text that is no JSON array gives none.
 */
fun parseMultiDocumentItems(json: String): List<MultiDocumentItem> = try {
    val arr = JSONArray(json)
    (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i)
        val url = o?.optString("url") ?: arr.optString(i)
        url.takeIf { it.isNotBlank() }?.let { MultiDocumentItem(it, o?.optString("name").orEmpty().ifBlank { it.substringAfterLast('/') }) }
    }
} catch (_: Exception) {
    emptyList()
}
