/*
 * Publishes launcher conversation shortcuts for recently used chats and withdraws the shortcut of
 * a removed contact. refreshTopContactShortcuts narrows the recent ids to known contacts or groups
 * and builds one ranked shortcut per id. It then replaces the whole dynamic set in one call. Icons
 * are the chat's picture, fetched at ICON_PX through Coil's process-wide loader and padded for the
 * adaptive mask, or else the app's launcher icon. The shortcut id is the chat id, so
 * disableShortcut reaches the dynamic entry and any pinned copy under that same id.
 */
package com.pellavio.app

import android.content.Context
import android.graphics.Bitmap
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Launcher-Verknüpfungen für die zuletzt genutzten Chats. Die Shortcut-ID ist die Chat-ID,
 * dieselbe, die die Chat-Benachrichtigungen als shortcutId tragen (Unterhaltungen).
 */
class ShortcutHelper @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Ersetzt die dynamischen Verknüpfungen durch die jüngsten Chats aus [recentIds], die zu
     * einem Kontakt oder einer Gruppe gehören (höchstens so viele, wie der Launcher zulässt,
     * aber nicht mehr als [MAX_SHORTCUTS]).
     */
    suspend fun refreshTopContactShortcuts(
        contacts: List<ContactEntity>,
        groups: List<GroupEntity>,
        recentIds: List<String>,
    ) {
        val contactsById = contacts.associateBy { it.userId }
        val groupsById = groups.associateBy { it.groupId }
        // The launcher's per-activity maximum lowers the cap, and a reported 0 or less is ignored.
        // For example, a maximum of 15 gives 4, and a maximum of 3 gives 3.
        val limit = minOf(MAX_SHORTCUTS, ShortcutManagerCompat.getMaxShortcutCountPerActivity(context).takeIf { it > 0 } ?: MAX_SHORTCUTS)
        // Filtering comes before distinct and take, so unknown or repeated ids use up no slot. The
        // order of recentIds is kept, and the first kept id gets rank 0.
        val shortcuts = recentIds.asSequence()
            .filter { it in contactsById || it in groupsById }
            .distinct()
            .take(limit)
            .toList()
            .mapIndexed { rank, id ->
                val contact = contactsById[id]
                // An id that matches both a contact and a group becomes a contact shortcut.
                if (contact != null) {
                    contactShortcut(contact, rank)
                } else {
                    // The filter kept only ids found in one of the two maps, so getValue finds
                    // this one.
                    groupShortcut(groupsById.getValue(id), rank)
                }
            }
        try {
            // Replaces every dynamic shortcut at once, so an empty list removes them all.
            ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
        } catch (e: Exception) {
            // The launcher may reject shortcuts (e.g. rate limit); the old ones then stay.
            Timber.tag("LETHE_SHORTCUT").w(e, "Shortcuts nicht gesetzt")
        }
    }

    /** Entfernt die Verknüpfung eines gelöschten Kontakts, auch eine angeheftete. */
    fun disableShortcut(id: String) {
        try {
            // Removing the dynamic entry leaves any pinned copy on the home screen. Disabling it
            // afterwards blocks that copy and shows the given message.
            ShortcutManagerCompat.removeDynamicShortcuts(context, listOf(id))
            ShortcutManagerCompat.disableShortcuts(context, listOf(id), "Kontakt wurde entfernt")
        } catch (e: Exception) {
            Timber.tag("LETHE_SHORTCUT").w(e, "Shortcut $id nicht deaktiviert")
        }
    }

    private suspend fun contactShortcut(contact: ContactEntity, rank: Int): ShortcutInfoCompat {
        val icon = iconFor(contact.profileImageUrl)
        // The person key is the user id, the same value as the shortcut id.
        val person = Person.Builder().setName(contact.displayName).setKey(contact.userId).setIcon(icon).build()
        return ShortcutInfoCompat.Builder(context, contact.userId)
            .setShortLabel(contact.displayName)
            .setIcon(icon)
            .setPerson(person)
            .setLongLived(true)
            .setIsConversation()
            .setRank(rank)
            .setIntent(NotificationHelper.openAppIntent(context, "chat", contact.userId))
            .build()
    }

    private suspend fun groupShortcut(group: GroupEntity, rank: Int): ShortcutInfoCompat =
        ShortcutInfoCompat.Builder(context, group.groupId)
            .setShortLabel(group.name)
            .setIcon(iconFor(group.groupImageUrl))
            .setLongLived(true)
            .setIsConversation()
            .setRank(rank)
            .setIntent(NotificationHelper.openAppIntent(context, "group_chat", group.groupId))
            .build()

    private suspend fun iconFor(url: String?): IconCompat {
        val bitmap = url?.let { loadBitmap(it) }
        // A missing URL, a failed load or a non-bitmap result all fall back to the launcher icon.
        return bitmap?.let { IconCompat.createWithAdaptiveBitmap(padForAdaptive(it)) }
            ?: IconCompat.createWithResource(context, R.mipmap.ic_launcher)
    }

    private suspend fun loadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // Hardware bitmaps are turned off so the result can be drawn onto the software Canvas
            // in padForAdaptive. A drawable that is not a BitmapDrawable yields null.
            val request = coil.request.ImageRequest.Builder(context)
                .data(url).allowHardware(false).size(ICON_PX, ICON_PX).build()
            (coil.Coil.imageLoader(context).execute(request).drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
        } catch (_: Exception) {
            null
        }
    }

    /** Adaptive icons crop the outer sixth on each side, so the picture is drawn into the safe zone. */
    private fun padForAdaptive(source: Bitmap): Bitmap {
        // With ICON_PX 108 the canvas is 162 px and the inset is (162 − 108) / 2 = 27 px per side.
        // That is one sixth of 162, so the picture fills exactly the uncropped middle.
        val size = ICON_PX * 3 / 2
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val inset = (size - ICON_PX) / 2
        android.graphics.Canvas(out).drawBitmap(
            source, null, android.graphics.Rect(inset, inset, inset + ICON_PX, inset + ICON_PX), null
        )
        return out
    }

    private companion object {
        const val MAX_SHORTCUTS = 4
        const val ICON_PX = 108
    }
}
