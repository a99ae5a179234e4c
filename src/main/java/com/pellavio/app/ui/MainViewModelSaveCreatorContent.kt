/*
 * Turns creator form fields into one request, sends it as an update or a create on the IO
 * dispatcher, and reports the outcome to onResult on the Main dispatcher. On success it reloads
 * creator content and sparks. For sparks it also makes the returned item's URLs absolute and
 * patches the in-memory VIP feed with it. HTTP errors and thrown exceptions both end in
 * onResult(false, message).
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentCreateRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun MainViewModel.saveCreatorContent(
    title: String,
    mediaUrl: String?,
    category: String,
    description: String,
    contentHtml: String,
    styxCost: Int,
    previewImageUrl: String?,
    mediaType: String,
    isEdit: Boolean,
    contentId: String?,
    onResult: (Boolean, String?) -> Unit
) = withContext(Dispatchers.IO) {
    // Example slug: "Café Nr. 1!" becomes "café nr. 1!", then loses é, the dot and the exclamation
    // mark to give "caf nr 1", and ends as "caf-nr-1".
    try {
        // URL slug: lowercase, strip other characters, whitespace to dashes, at most 200 chars
        val slug = title.lowercase()
            .replace(Regex("[^a-z0-9äöüß\\s-]"), "")
            .replace(Regex("\\s+"), "-")
            .take(200)

        // Media on the own server is stored as a relative path
        val relativeMediaUrl = mediaUrl?.let {
            // Any other URL, including one from a different host, is passed through unchanged.
            if (it.startsWith("https://app.example")) it.removePrefix("https://app.example") else it
        }

        val request = CreatorContentCreateRequest(
            title = title,
            category = category,
            description = description,
            contentHtml = contentHtml,
            styxCost = styxCost,
            previewImageUrl = previewImageUrl,
            mediaUrl = relativeMediaUrl,
            mediaType = mediaType,
            slug = slug
        )

        // An edit without a contentId falls through to a create.
        val result = if (isEdit && contentId != null) {
            apiService.updateCreatorContent(contentId, request)
        } else {
            apiService.createCreatorContent(request)
        }

        if (result.isSuccessful) {
            loadCreatorContent()
            loadCreatorSparks()
            if (mediaType == "spark") {
                // A null body leaves the feed untouched.
                result.body()?.let { spark ->
                    val absSpark = spark.copy(
                        mediaUrl = spark.mediaUrl?.let { toAbsoluteUrl(it) },
                        previewImageUrl = spark.previewImageUrl?.let { toAbsoluteUrl(it) },
                        creatorProfileImageUrl = spark.creatorProfileImageUrl?.let { toAbsoluteUrl(it) }
                    )
                    if (isEdit) {
                        // Replaces the item with the same id in place and keeps the order; an id
                        // not in the feed changes nothing.
                        _vipFeed.value = _vipFeed.value.map { if (it.id == absSpark.id) absSpark else it }
                    } else {
                        // Prepends the new spark unless its id is already present.
                        if (_vipFeed.value.none { it.id == absSpark.id })
                            _vipFeed.value = listOf(absSpark) + _vipFeed.value
                    }
                }
            }
            withContext(Dispatchers.Main) { onResult(true, null) }
        } else {
            withContext(Dispatchers.Main) { onResult(false, "Fehler: ${result.code()}") }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("saveCreatorContent fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { onResult(false, e.message) }
    }
}
