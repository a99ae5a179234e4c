/*
 * Rejects a like on the server and, unless the call throws, drops it from incoming likes.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.rejectLikeWork(likeId: String) { try { apiService.rejectLike(likeId); _incomingLikes.value = _incomingLikes.value.filter { it.id != likeId } } catch (e: Exception) { Timber.tag("Nearby").e(e, "rejectLike fehlgeschlagen") } }
