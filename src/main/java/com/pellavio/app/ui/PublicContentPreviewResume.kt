package com.pellavio.app.ui

/**
 * Resumes a suspended fetchPublicContentPreview call.
 */
internal class PublicContentPreviewResume(private val viewModel: MainViewModel) {
    /**
     * Always calls fetchPublicContentPreview with null as its only argument.
     */
    suspend operator fun invoke() = viewModel.fetchPublicContentPreview(null)
}
