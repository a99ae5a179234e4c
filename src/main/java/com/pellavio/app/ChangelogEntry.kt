package com.pellavio.app

/** Version structurée des notes de mise à jour. */
data class ChangelogEntry(
    val version: String,
    val title: String,
    val items: List<String>,
    val shortSummary: String,
)
