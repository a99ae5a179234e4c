package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

/** Speichert eine gespielte Runde (Münzen, Dauer, Ergebnis "win" oder "lose"). */
data class SaveGameSessionRequest(
    val level: Int,
    val coins: Int,
    @SerializedName("duration_seconds") val durationSeconds: Int,
    val result: String,
    @SerializedName("game_type") val gameType: String,
    @SerializedName("opponent_id") val opponentId: String,
    @SerializedName("opponent_username") val opponentUsername: String,
)

/** Belohnung nach einer Runde "Zeichnen & Raten". */
data class SknChRewardRequest(
    val score: Int,
    val result: String,
    @SerializedName("opponent_username") val opponentUsername: String,
)

/** Belohnung nach einer Runde Tic Tac Toe. */
data class TttRewardRequest(
    val result: String,
    @SerializedName("opponent_id") val opponentId: String,
    @SerializedName("opponent_username") val opponentUsername: String,
)

/** Offenes Spiel "Zeichnen & Raten" in der Lobby. */
data class SknChGameResponse(
    val id: String = "",
    @SerializedName("host_id") val hostId: String = "",
    @SerializedName("host_name") val hostName: String? = null,
    val status: String = "open",
    val countdown: Int = 0,
    @SerializedName("player_count") val playerCount: Int = 0,
    @SerializedName("created_at") val createdAt: String? = null,
    /** Spieler, die schon in der Runde sind (der Gastgeber mitgezählt). */
    @SerializedName("players") val playersJoined: Int = 1,
) {
    val gameId: String get() = id
    /** Spieler, ab denen die Runde voll ist. */
    val playersRequired: Int get() = playerCount
}

/** Spielstatistik auf einem Nearby-Profil. */
data class GameProfileStats(
    @SerializedName("jod_high_score") val jodHighScore: Int = 0,
    @SerializedName("most_played_game") val mostPlayedGame: String? = null,
    @SerializedName("games_played") val gamesPlayed: Int = 0,
    @SerializedName("games_won") val gamesWon: Int = 0,
)

/** Gespielte Runde im eigenen Spielverlauf. */
data class GamingHistoryEntry(
    val id: String = "",
    @SerializedName("game_type") val gameType: String = "",
    val result: String = "",
    val coins: Int = 0,
    val level: Int = 0,
    @SerializedName("duration_seconds") val durationSeconds: Int = 0,
    @SerializedName("opponent_username") val opponentUsername: String? = null,
    @SerializedName("played_at") val playedAt: String? = null,
)

// ── Ranglisten ─────────────────────────────────────────────────────────────────────────────

/** Platz in der Münz-Weltrangliste. */
data class GameRankingEntry(
    val username: String = "",
    @SerializedName("total_coins") val totalCoins: Int = 0,
    @SerializedName("user_id") val userId: String? = null,
    val rank: Int = 0,
)

/** Einer der drei Besten des Vormonats. */
data class GameMonthWinner(
    val username: String = "",
    @SerializedName("total_coins") val totalCoins: Int = 0,
    val rank: Int = 0,
    val month: String? = null,
)

/** Weltrangliste des laufenden Monats; sie wird zu [resetAt] zurückgesetzt. */
data class GameRankingResponse(
    val ranking: List<GameRankingEntry> = emptyList(),
    @SerializedName("reset_at") val resetAt: String? = null,
    @SerializedName("last_month_top3") val lastMonthTop3: List<GameMonthWinner> = emptyList(),
)

/** Platz in der Rangliste von "JUMP or Die". */
data class JodLeaderboardEntry(
    val rank: Int = 0,
    val username: String = "",
    val score: Int = 0,
    @SerializedName("user_id") val userId: String? = null,
)

data class JodLeaderboardResponse(
    @SerializedName("current_month") val currentMonth: List<JodLeaderboardEntry> = emptyList(),
    @SerializedName("prev_month") val prevMonth: List<JodLeaderboardEntry> = emptyList(),
)

/** Platz in der Flipper-Rangliste. */
data class PinballLeaderboardEntry(
    val rank: Int = 0,
    val username: String = "",
    val score: Int = 0,
    @SerializedName("user_id") val userId: String? = null,
)

data class PinballLeaderboardResponse(
    @SerializedName("current_month") val currentMonth: List<PinballLeaderboardEntry> = emptyList(),
    @SerializedName("prev_month") val prevMonth: List<PinballLeaderboardEntry> = emptyList(),
)

/** Meldet einen erreichten Punktestand. */
data class GameScoreRequest(
    val score: Int,
)
