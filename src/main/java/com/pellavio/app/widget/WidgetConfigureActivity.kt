/*
 * Lets the user pick the contact or group that a home-screen widget shows. onCreate marks the
 * result as cancelled first, reads the widget id from the launching intent, and finishes at once
 * if there is none. Otherwise it renders a list built from the contact and group DAO flows:
 * contacts sorted by lowercase name, followed by groups sorted the same way. Tapping a row calls
 * choose, which stores the pick through ContactWidgetProvider, redraws only that widget and
 * returns RESULT_OK with the id. The list counts as loading (null) until the contacts flow emits,
 * and groups that have not arrived yet count as empty.
 */
package com.pellavio.app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.local.ContactDao
import com.pellavio.app.data.local.GroupDao
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Auswahl beim Anlegen eines Kontakt-Widgets: alle Kontakte und Gruppen; die Wahl wird
 * gespeichert und das Widget sofort gezeichnet. Zurück ohne Wahl legt kein Widget an.
 */
@AndroidEntryPoint
class WidgetConfigureActivity : Hilt_WidgetConfigureActivity() {

    /**
     * The base class's context listener sets these during super.onCreate, before setContent reads
     * them.
     */
    @Inject lateinit var contactDao: ContactDao
    @Inject lateinit var groupDao: GroupDao

    /**
     * Kept as a field because choose runs later from a click and must save and update the same
     * widget that was read here.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until a chat is picked, leaving the screen cancels the widget.
        setResult(RESULT_CANCELED)
        // A null intent and a missing extra both end up as INVALID_APPWIDGET_ID.
        widgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                // Starting from null lets the picker tell "not loaded yet" apart from "no
                // contacts".
                val contacts by contactDao.getAllContacts().collectAsState(initial = null)
                val groups by groupDao.getAllGroups().collectAsState(initial = null)
                // Contacts always come before groups, and each part is sorted on its own. For
                // example, contacts "b" and "A" with group "Z" give A, b, Z, and a group called
                // "a" still lands after every contact.
                val entries = contacts?.let { c ->
                    c.map { WidgetChoice(it.userId, it.displayName, it.profileImageUrl, false) }.sortedBy { it.name.lowercase() } +
                        (groups ?: emptyList()).map { WidgetChoice(it.groupId, it.name, it.groupImageUrl, true) }.sortedBy { it.name.lowercase() }
                }
                WidgetPicker(entries, ::choose)
            }
        }
    }

    /**
     * The config is saved before update, so the redraw reads the new pick; the result is set
     * before finish so the widget host receives RESULT_OK.
     */
    private fun choose(choice: WidgetChoice) {
        ContactWidgetProvider.saveConfig(this, widgetId, choice.chatId, choice.isGroup)
        ContactWidgetProvider.update(this, intArrayOf(widgetId))
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        finish()
    }
}

/**
 * isGroup separates a contact and a group that share the same chatId, both when saving and in the
 * list keys.
 */
internal data class WidgetChoice(val chatId: String, val name: String, val imageUrl: String?, val isGroup: Boolean)

/** [entries] null: noch am Laden. */
@Composable
private fun WidgetPicker(entries: List<WidgetChoice>?, onPick: (WidgetChoice) -> Unit) {
    /**
     * A null entries shows only the title: no empty message and no rows.
     */
    Surface(modifier = Modifier.fillMaxSize()) {
        Column {
            Text(
                stringResource(R.string.widget_picker_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(16.dp)
            )
            // The empty message shows only after loading, when neither contacts nor groups exist.
            if (entries != null && entries.isEmpty()) {
                Text(stringResource(R.string.widget_picker_empty), modifier = Modifier.padding(16.dp))
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // LazyColumn keys must be unique, so the "g:" and "c:" prefixes keep a group and a
                // contact with the same id from clashing.
                items(entries ?: emptyList(), key = { (if (it.isGroup) "g:" else "c:") + it.chatId }) { choice ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(choice) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The same placeholder covers a null imageUrl (fallback), a load in
                        // progress (placeholder) and a failed load (error).
                        AsyncImage(
                            model = choice.imageUrl,
                            contentDescription = null,
                            placeholder = painterResource(R.drawable.widget_avatar_placeholder),
                            error = painterResource(R.drawable.widget_avatar_placeholder),
                            fallback = painterResource(R.drawable.widget_avatar_placeholder),
                            modifier = Modifier.size(40.dp).clip(CircleShape)
                        )
                        Text(choice.name, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }
}
