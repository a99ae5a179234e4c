/*
 * Drives the group features through the view model against canned server answers, then checks both
 * the recorded requests and the local group state. The init block registers every endpoint the two
 * tests touch. The view model's suspend calls run in its own scope, and the test then polls with
 * waitUntil until the request or the stored row shows up. The second test depends on its order:
 * the members are loaded before one is changed, and the group is left only at the end, after which
 * it is gone from the local store.
 */
package com.pellavio.app.groups

import androidx.lifecycle.viewModelScope
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.addGroupMembers
import com.pellavio.app.ui.createGroup
import com.pellavio.app.ui.createGroupAppointment
import com.pellavio.app.ui.leaveGroup
import com.pellavio.app.ui.loadGroupMembers
import com.pellavio.app.ui.rsvpAppointment
import com.pellavio.app.ui.setGroupMemberRole
import com.pellavio.app.ui.updateGroup
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Creating a group, its members and roles, name and description, appointments, and leaving it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupManageTest {
    @get:Rule
    val app = SignedInApp()

    init {
        // The list answer depends on whether a create request has been recorded. Before any POST
        // it holds only g1; after one it also holds g2, so a reload after creating sees the new
        // group next to the old one.
        app.answer("/api/groups") { req ->
            if (req.method == "POST") okhttp3.mockwebserver.MockResponse().setBody("""{"id":"g2","name":"Chor","created_by":"u1","member_count":2}""")
            else okhttp3.mockwebserver.MockResponse().setBody("""[{"id":"g1","name":"Wandergruppe","created_by":"u1","member_count":2}""" +
                (if (app.sent("POST /api/groups").isEmpty()) "]" else """,{"id":"g2","name":"Chor","created_by":"u1","member_count":2}]"""))
        }
        // Both groups start with the same two members, with Anna (u1) as admin. The member count
        // of 2 in the group answers matches this.
        app.answer("/api/groups/g1/members", """[{"user_id":"u1","name":"Anna","role":"admin"},{"user_id":"u2","name":"Ben","role":"member"}]""")
        app.answer("/api/groups/g2/members", """[{"user_id":"u1","name":"Anna","role":"admin"},{"user_id":"u2","name":"Ben","role":"member"}]""")
        app.answer("/api/groups/g2/ready", "{}")
        app.answer("/api/groups/g1", "{}")
        app.answer("/api/groups/g1/members/u2/role", "{}")
        app.answer("/api/groups/g1/members/u1", "{}")
        // The server gives the new appointment the id a1 and echoes a single date option. The test
        // later finds the stored appointment under that id.
        app.answer("/api/groups/g1/appointments", """{"id":"a1","group_id":"g1","title":"Gipfeltour","options":[{"id":"o1","date":"2026-07-04T08:00:00"}]}""")
        // Every RSVP is refused with status 500, so the RSVP callback takes its error path.
        app.answer("/api/appointments/a1/rsvp", "", code = 500)
    }

    /**
     * Runs a suspend call in the view model's own scope without blocking the test thread. Results
     * are then awaited with app.waitUntil rather than by joining the job.
     */
    private fun launch(block: suspend () -> Unit) { app.viewModel.viewModelScope.launch { block() } }
    /**
     * Reads the group row from the view model's local store, blocking until the read returns. A
     * null result means the group is not stored.
     */
    private fun group(id: String) = runBlocking { app.viewModel.groupDao.getGroupById(id) }

    @Test
    fun createdGroupIsStoredAndSetUp() {
        app.awaitSignedIn()
        launch { app.viewModel.createGroup("Chor", listOf("u2")) }
        // The ready call is the last request the test waits for. By then the create request and
        // the local insert have happened.
        app.waitUntil("the group marked ready") { app.sent("POST /api/groups/g2/ready").isNotEmpty() }
        // single() also requires that exactly one create request was sent.
        val body = JSONObject(app.sent("POST /api/groups").single().body.readUtf8())
        assertEquals("Chor", body.getString("name"))
        // Only the invited member u2 is checked, at index 0 of member_ids.
        assertEquals("u2", body.getJSONArray("member_ids").getString(0))
        // The group is stored under the id the server returned (g2), not under anything chosen on
        // the device.
        assertNotNull(group("g2"))
        // The own sender key exists before the group is reported ready.
        assertNotNull(runBlocking { app.viewModel.groupSenderKeyDao.getKey("g2", "u1") })
    }

    @Test
    fun adminManagesMembersDetailsAndAppointmentsThenLeaves() {
        app.awaitSignedIn()
        // g1 reaches the local store from the group list answered in init, after sign-in.
        app.waitUntil("the group list") { group("g1") != null }
        launch { app.viewModel.loadGroupMembers("g1") }
        // Members are kept per group id. Two entries means the answer for g1 has been applied.
        app.waitUntil("the members") { app.viewModel.groupMembers.value["g1"]?.size == 2 }

        // Called outside launch, so the call starts its own work. The test only waits for the
        // effect.
        app.viewModel.addGroupMembers("g1", listOf("u3"))
        // The stored count grows by one per added id: 2 from the list answer plus u3 gives 3.
        app.waitUntil("the grown member count") { group("g1")?.memberCount == 3 }
        assertEquals("u3", JSONObject(app.sent("POST /api/groups/g1/members").single().body.readUtf8()).getJSONArray("member_ids").getString(0))

        var roleOk: Boolean? = null
        launch { app.viewModel.setGroupMemberRole("g1", "u2", "admin") { roleOk = it } }
        app.waitUntil("the role change") { roleOk == true }
        // The local member list already shows the new role once the callback reports success,
        // without the members being reloaded.
        assertEquals("admin", app.viewModel.groupMembers.value["g1"]!!.single { it.userId == "u2" }.role)
        assertEquals("admin", JSONObject(app.sent("PUT /api/groups/g1/members/u2/role").single().body.readUtf8()).getString("role"))

        // Both the name and the description are sent. The name is checked in the store and the
        // description in the PATCH body.
        app.viewModel.updateGroup("g1", "Bergfreunde", "Jeden Samstag")
        app.waitUntil("the new name") { group("g1")?.name == "Bergfreunde" }
        assertEquals("Jeden Samstag", JSONObject(app.sent("PATCH /api/groups/g1").single().body.readUtf8()).getString("description"))

        // An appointment with a blank place goes out without it; a refused RSVP reports its error.
        var created: Boolean? = null
        // The arguments are group, title, null, a place made only of a space, and one date. The
        // blank place is what lets the next assertion expect no location key.
        launch { app.viewModel.createGroupAppointment("g1", "Gipfeltour", null, " ", listOf("2026-07-04T08:00:00")) { created = it } }
        app.waitUntil("the appointment") { created == true }
        assertFalse(JSONObject(app.sent("POST /api/groups/g1/appointments").single().body.readUtf8()).has("location"))
        // The stored appointment takes its title from the server answer under id a1.
        assertEquals("Gipfeltour", app.viewModel.appointments.value["a1"]?.title)
        var rsvp: Pair<Boolean, String>? = null
        launch { app.viewModel.rsvpAppointment("a1", "yes") { ok, msg -> rsvp = ok to msg } }
        app.waitUntil("the RSVP answer") { rsvp != null }
        // The 500 from init arrives as false together with the error text shown to the user.
        assertEquals(false to "Fehler beim Senden.", rsvp)

        // Leaves as u1, the signed-in user, passing the stored group row.
        app.viewModel.leaveGroup(group("g1")!!, "u1")
        // The group goes first, the message after it.
        app.waitUntil("the group removed and the message") { group("g1") == null && app.viewModel.statusMessage.value == "Gruppe verlassen" }
        // Exactly one DELETE for the own membership.
        assertEquals(1, app.sent("DELETE /api/groups/g1/members/u1").size)
    }
}
