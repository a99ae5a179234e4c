/*
 * Reports a failed key upload, including the response's HTTP status code.
 */
package com.pellavio.app.ui

import retrofit2.Response

internal fun rotateEcdhKeyUploadFailed(onResult: (Boolean, String) -> Unit, resp: Response<Map<String, String>>) {
    onResult(false, "Key-Upload fehlgeschlagen (HTTP ${resp.code()}).")
}
