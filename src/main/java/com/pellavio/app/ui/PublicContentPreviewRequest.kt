package com.pellavio.app.ui

import com.pellavio.app.data.network.PublicContentPreview
import retrofit2.Response

/**
 * Requests the public-content preview for the given content ID.
 */
internal class PublicContentPreviewRequest(private val viewModel: MainViewModel, private val contentId: String) {
    suspend operator fun invoke(): Response<PublicContentPreview> {
        // Returns the raw Response, so callers must check the status and a null body.
        return viewModel.apiService.getPublicContentPreview(contentId)
    }
}
