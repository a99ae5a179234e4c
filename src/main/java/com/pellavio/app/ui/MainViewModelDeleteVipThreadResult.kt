package com.pellavio.app.ui

import retrofit2.Response

/** Result handling for [MainViewModel.deleteVipThread]. */
internal fun notifyVipThreadDeleteResult(
    onDone: (Boolean) -> Unit,
    response: Response<Map<String, Any>>
) { onDone(response.isSuccessful) }
