package com.pellavio.app.ui

/**
 * Returns null when nothing matches. Repeated trailing marks are all removed, so "…x)." ends in
 * "…x".
 */
internal suspend fun MainViewModel.foundUrlCoroutine(text: String): String? {
    // First URL in the text, without trailing punctuation
    return chatInputUrlRegex.find(text)?.value?.trimEnd('.', ',', '!', '?', ';', ':', ')', ']', '}', '"', '\'')
}
