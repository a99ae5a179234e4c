/*
 * Builds a link preview for a URL and publishes it to _linkPreview, with _linkPreviewLoading
 * raised for the duration. lethe links for sparks, livestreams and posts are resolved through the
 * API's public content preview. YouTube URLs are built locally from the video id with no network
 * call. Any other URL is fetched over HTTP, and its meta tags are read by the extract helpers.
 * Missing data or any failure returns without touching _linkPreview, so the previous value stays,
 * while finally always clears the loading flag.
 */
package com.pellavio.app.ui

import android.net.Uri
import okhttp3.Request
import okio.Buffer
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainViewModel.fetchLinkPreview(url: String) {
    _linkPreviewLoading.value = true
    try {
        val uri = Uri.parse(url)
        val isLetheSpark = uri.scheme == "lethe" && uri.host == "sp"
        val isLetheLivestream = uri.scheme == "lethe" && uri.host == "li"
        val isLetheContent = uri.scheme == "lethe" && uri.host == "post"
        if (isLetheSpark || isLetheLivestream || isLetheContent) {
            val contentId = when {
                // Sparks and livestreams carry their id in "id"; posts use "C", falling back to
                // lowercase "c".
                isLetheSpark || isLetheLivestream -> uri.getQueryParameter("id")
                else -> uri.getQueryParameter("C") ?: uri.getQueryParameter("c")
            }
            // A blank id, a failed response or a null body ends here with no preview set.
            if (contentId.isNullOrBlank()) return
            val preview = apiService.getPublicContentPreview(contentId)
            if (!preview.isSuccessful) return
            val data = preview.body() ?: return
            // Livestreams get no thumbnail; relative image paths are resolved against the content host
            val thumbUrl = if (isLetheLivestream) null
                else data.previewImageUrl?.let { url -> if (url.startsWith("http")) url else "https://content.example$url" }
            _linkPreview.value = LinkPreviewData(
                url = url,
                title = data.title ?: if (isLetheLivestream) "Livestream" else "Spark",
                description = data.description,
                thumbnailUrl = thumbUrl,
                domain = "@" + (data.creatorUsername ?: data.creatorName ?: "Lethe"),
                previewImageUrl = thumbUrl
            )
            return
        }
        val ytRegex = Regex("""(?:youtu\.be/|youtube\.com/(?:watch\?v=|shorts/|embed/))([a-zA-Z0-9_-]{11})""")
        val ytMatch = ytRegex.find(url)
        if (ytMatch != null) {
            val videoId = ytMatch.groupValues[1]
            _linkPreview.value = LinkPreviewData(
                url = url,
                title = "YouTube Video",
                thumbnailUrl = "https://img.youtube.com/vi/$videoId/hqdefault.jpg",
                domain = "YouTube",
                embedType = "youtube",
                embedVideoId = "https://www.youtube.com/embed/$videoId",
                previewImageUrl = "https://img.youtube.com/vi/$videoId/hqdefault.jpg"
            )
            return
        }
        // && binds tighter than ||, so this matches a tiktok.com/@…/video/ URL or any
        // vm.tiktok.com/ link; such links still go through the HTML fetch and only gain an
        // embedType.
        val isTiktok = url.contains("tiktok.com/@") && url.contains("/video/") || url.contains("vm.tiktok.com/")
        val isInstagram = url.contains("instagram.com/reel/") || url.contains("instagram.com/p/")
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36")
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Accept-Language", "de-DE,de;q=0.9,en-US;q=0.8,en;q=0.7")
            .get()
            .build()
        // execute() blocks until the response arrives and use closes it; a missing body yields
        // null, which ends the call via ?: return.
        val html = getLinkPreviewHttpClient().newCall(request).execute().use { response ->
            val source = response.body?.source() ?: return@use null
            val buf = Buffer()
            var bytesRead = 0L
            // Only the head of the page is needed for meta tags, so reading stops after the limit
            val limit = 512_000L
            // With full 32,768-byte chunks, 15 reads reach 491,520, and a 16th brings 524,288 and
            // stops, so the total can pass the limit by up to one chunk.
            while (bytesRead < limit) {
                val read = source.read(buf, 32_768L)
                if (read == -1L) break
                bytesRead += read
            }
            buf.readUtf8()
        } ?: return
        val title = extractOgTag(html, "og:title")
            ?: extractHtmlTitle(html)
            ?: url
        val description = extractOgTag(html, "og:description")
            ?: extractMetaName(html, "description")
        val thumbnail = extractOgTag(html, "og:image")
            ?: extractOgTag(html, "og:image:secure_url")
            ?: extractOgTag(html, "og:image:url")
            ?: extractMetaName(html, "twitter:image")
            ?: extractMetaName(html, "twitter:image:src")
            ?: extractOgTag(html, "twitter:image")
            ?: extractLinkRelImage(html)
            ?: extractAmazonImage(html)
        val normalizedThumb = if (thumbnail != null && !thumbnail.startsWith("http")) {
            if (thumbnail.startsWith("//")) "https:$thumbnail"
            else {
                val base = URL(url)
                "${base.protocol}://${base.host}$thumbnail"
            }
        } else thumbnail
        val domain = extractOgTag(html, "og:site_name")
        _linkPreview.value = LinkPreviewData(
            url = url,
            title = title.trim().take(120),
            description = description?.trim()?.take(200),
            thumbnailUrl = normalizedThumb,
            domain = domain,
            embedType = if (isTiktok) "tiktok" else if (isInstagram) "instagram" else null,
            previewImageUrl = normalizedThumb
        )
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates, since the generic catch below
        // would otherwise swallow it.
        throw e
    } catch (_: Exception) {
    } finally {
        _linkPreviewLoading.value = false
    }
}
