package com.pellavio.app.start

import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A stored session is restored at start: the user comes from the server and the token is used. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionRestoreTest {
    @get:Rule
    val app = SignedInApp()

    @Test
    fun storedTokenRestoresTheUserFromTheServer() {
        app.awaitSignedIn()
        assertEquals("Anna", app.viewModel.currentUser.value!!.name)
        assertTrue(app.sent("GET /api/users/me").first().getHeader("Authorization")!!.endsWith("tok-1"))
        assertEquals("tok-1", TokenManager(app.context).getToken())
    }
}
