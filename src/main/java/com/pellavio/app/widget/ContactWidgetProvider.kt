/*
 * Keeps home-screen widgets that each show one contact or group chat. Configuration stores a chat
 * id and a group flag for each widget id in a private preferences file. onUpdate reads these on a
 * background scope, loads the name and avatar from the database, and sets a tap target that opens
 * the chat. refreshWidgetsFor finds the widgets that show a chat and broadcasts an update, which
 * leads back to onUpdate.
 */
package com.pellavio.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import com.pellavio.app.NotificationHelper
import com.pellavio.app.R
import com.pellavio.app.data.local.ContactDao
import com.pellavio.app.data.local.GroupDao
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Startbildschirm-Widget für einen Kontakt oder eine Gruppe: Bild und Name, ein Tipp
 * öffnet den Chat. Welcher Chat zu welchem Widget gehört, legt [WidgetConfigureActivity]
 * fest ([saveConfig]).
 */
@AndroidEntryPoint
class ContactWidgetProvider : Hilt_ContactWidgetProvider() {

    @Inject lateinit var contactDao: ContactDao
    @Inject lateinit var groupDao: GroupDao

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync keeps the broadcast alive while the coroutine works, and finish must run in
        // every case, so it sits in the finally block.
        val pending = goAsync()
        scope.launch {
            try {
                appWidgetIds.forEach { id -> appWidgetManager.updateAppWidget(id, buildViews(context, id)) }
            } catch (e: Exception) {
                Timber.tag("LETHE_WIDGET").w(e, "Widget-Aktualisierung fehlgeschlagen")
            } finally {
                pending.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val editor = prefs(context).edit()
        // Both keys of a widget are removed together, so no group flag outlives its chat entry.
        appWidgetIds.forEach { editor.remove(keyChat(it)).remove(keyGroup(it)) }
        editor.apply()
    }

    /** Baut die Ansicht eines Widgets; ohne Zuordnung bleibt das Platzhalterbild. */
    internal suspend fun buildViews(context: Context, widgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_contact)
        val p = prefs(context)
        // Without a stored chat id, the bare layout is returned and the name, avatar and tap
        // target stay unset.
        val chatId = p.getString(keyChat(widgetId), null) ?: return views
        val isGroup = p.getBoolean(keyGroup(widgetId), false)
        // A chat that is missing from the database still shows a generic name and no avatar.
        val (name, imageUrl) = if (isGroup) {
            groupDao.getGroupById(chatId).let { (it?.name ?: "Gruppe") to it?.groupImageUrl }
        } else {
            contactDao.getContactById(chatId).let { (it?.displayName ?: "Kontakt") to it?.profileImageUrl }
        }
        views.setTextViewText(R.id.widget_contact_name, name)
        // The avatar is set only when a URL exists and loading returned a bitmap; otherwise the
        // layout's own image stays.
        imageUrl?.let { loadAvatar(context, it) }?.let { views.setImageViewBitmap(R.id.widget_contact_avatar, it) }
        views.setOnClickPendingIntent(
            R.id.widget_root,
            NotificationHelper.openAppPendingIntent(context, if (isGroup) "group_chat" else "chat", chatId)
        )
        return views
    }

    /**
     * Software bitmaps are requested because RemoteViews must hand the bitmap to another process.
     * The image is cropped to a 144-pixel circle, and any failure gives null.
     */
    private suspend fun loadAvatar(context: Context, url: String): Bitmap? = try {
        val request = coil.request.ImageRequest.Builder(context)
            .data(url)
            .allowHardware(false)
            .size(AVATAR_PX, AVATAR_PX)
            .transformations(coil.transform.CircleCropTransformation())
            .build()
        (coil.Coil.imageLoader(context).execute(request).drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
    } catch (_: Exception) {
        null
    }

    companion object {
        private const val PREFS = "contact_widgets"
        private const val AVATAR_PX = 144
        /**
         * This scope is shared by all provider instances, and SupervisorJob keeps one failed
         * update from cancelling the others.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        private fun keyChat(widgetId: Int) = "chat_$widgetId"
        private fun keyGroup(widgetId: Int) = "group_$widgetId"

        /** Merkt sich, welchen Chat das Widget [widgetId] zeigt. */
        fun saveConfig(context: Context, widgetId: Int, chatId: String, isGroup: Boolean) {
            prefs(context).edit().putString(keyChat(widgetId), chatId).putBoolean(keyGroup(widgetId), isGroup).apply()
        }

        /** Widget-IDs, die den Chat [id] zeigen. */
        internal fun widgetIdsFor(context: Context, isGroup: Boolean, id: String): IntArray {
            val p = prefs(context)
            // A widget matches when its chat_ entry holds the id and its group flag equals
            // isGroup, so a contact and a group with the same id stay apart. For example, chat_7 =
            // "abc" with group_7 false is found for contact "abc" but not for group "abc".
            return p.all.keys.filter { it.startsWith("chat_") && p.getString(it, null) == id }
                .mapNotNull { it.removePrefix("chat_").toIntOrNull() }
                .filter { p.getBoolean(keyGroup(it), false) == isGroup }
                .toIntArray()
        }

        /** Zeichnet die Widgets neu, die den Kontakt bzw. die Gruppe [id] zeigen (z. B. nach neuem Bild). */
        fun refreshWidgetsFor(context: Context, isGroup: Boolean, id: String) {
            val ids = widgetIdsFor(context, isGroup, id)
            if (ids.isEmpty()) return
            update(context, ids)
        }

        /** Stößt onUpdate für [ids] an. */
        fun update(context: Context, ids: IntArray) {
            context.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(ComponentName(context, ContactWidgetProvider::class.java))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            )
        }
    }
}
