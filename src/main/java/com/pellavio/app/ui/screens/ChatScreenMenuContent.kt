/*
 * Builds the entries of the chat screen's three-dot menu as DropdownMenuItems inside the caller's
 * ColumnScope. Every click handler first sets showChatMenu to false, which closes the menu. It
 * then does one of three things: flips a MutableState flag owned by the caller, which the caller
 * reads to open a sheet, dialog or player; fires an activity-result launcher; or starts a
 * MainViewModel coroutine. Which items are shown depends on isGroup, isSelfChat, the two block
 * flags and whether a chat background is set, while the music player and export items stay visible
 * but can be disabled. Each handler is wrapped in remember, so one lambda instance survives
 * recompositions until one of its listed keys changes.
 */
package com.pellavio.app.ui.screens

import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.clearChatMessages
import com.pellavio.app.ui.loadGroupAppointments
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import kotlin.text.Regex

/**
 * Entries of the 3-dot DropdownMenu in ChatScreen.
 */
@Composable
internal fun ColumnScope.ChatScreenMenuContent(
    chatId: String,
    viewModel: MainViewModel,
    title: String,
    isGroup: Boolean,
    isSelfChat: Boolean,
    showChatMenu: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    searchResultIndex: MutableIntState,
    showSearch: MutableState<Boolean>,
    showMediaGallery: MutableState<Boolean>,
    showPinnedItemsDialog: MutableState<Boolean>,
    showListenTogetherPlayer: MutableState<Boolean>,
    showListenTogetherLibrary: MutableState<Boolean>,
    showDetachedMusicPlayer: MutableState<Boolean>,
    showListenTogetherSetup: MutableState<Boolean>,
    showGroupEditScreen: MutableState<Boolean>,
    showGroupCalendarSheet: MutableState<Boolean>,
    showLumisPicker: MutableState<Boolean>,
    chatBgUri: MutableState<String?>,
    chatBgPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    chatExportInProgress: MutableState<Boolean>,
    chatExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    allChatMusicUrls: List<String>,
    isContactBlocked: Boolean,
    amIBlockedByContact: Boolean,
    showScheduledMessagesDialog: MutableState<Boolean>,
    showHelpDialog: MutableState<Boolean>,
    listenTogetherActive: State<Boolean>,
    listenTogetherChatId: State<String?>,
    listenTogetherPlaylist: State<List<com.pellavio.app.ui.MainViewModel.ListenTogetherTrack>>,
    savedListenTogetherChatId: State<String?>,
    savedListenTogetherPlaylist: State<List<com.pellavio.app.ui.MainViewModel.ListenTogetherTrack>>,
    showGamePickerDialog: MutableState<Boolean>,
    showReportSheet: MutableState<Boolean>
) {
    // Clearing the query and resetting the result index before showing search makes each opening
    // start empty at the first hit. A keyless remember keeps the lambda from the first
    // composition, which reads the state objects at click time and so sees their current values.
    val onSearchClick = remember {
        { showChatMenu.value = false; searchQuery.value = ""; searchResultIndex.intValue = 0; showSearch.value = true } }
    DropdownMenuItem(
        text = { Text("Suchen") }, onClick = onSearchClick,
        leadingIcon = { Icon(Icons.Default.Search, null) })
    val onMediaGalleryClick = remember {
        { showChatMenu.value = false; showMediaGallery.value = true } }
    DropdownMenuItem(
        text = { Text("Medien") }, onClick = onMediaGalleryClick,
        leadingIcon = { Icon(Icons.Default.PhotoLibrary, null) })
    val onPinnedItemsClick = remember {
        { showChatMenu.value = false; showPinnedItemsDialog.value = true } }
    DropdownMenuItem(
        text = { Text("Angepinnte Elemente") }, onClick = onPinnedItemsClick,
        leadingIcon = { Icon(Icons.Default.PushPin, null) })
    // The keys are the State objects themselves, not their values, and the lambda reads .value on
    // click. For example, an active session for this chatId with three tracks opens the player.
    // With no active session but a saved one for this chat, the session is re-requested and the
    // player opens. Otherwise the library opens.
    val onListenTogetherClick = remember(
        listenTogetherActive, listenTogetherChatId, chatId, listenTogetherPlaylist,
        savedListenTogetherChatId, savedListenTogetherPlaylist, viewModel) {
        { showChatMenu.value = false
          // Reopen the running Listen Together session of this chat first
          if (listenTogetherActive.value && listenTogetherChatId.value == chatId &&
              listenTogetherPlaylist.value.isNotEmpty()) {
              // An active session that belongs to another chat, or has an empty playlist, does not
              // match here and falls through to the saved-session check.
              showListenTogetherPlayer.value = true
          } else if (savedListenTogetherChatId.value == chatId &&
              savedListenTogetherPlaylist.value.isNotEmpty()) {
              // Resume the saved session of this chat from its first track
              viewModel.requestListenTogether(
                  chatId,
                  savedListenTogetherPlaylist.value.first(),
                  savedListenTogetherPlaylist.value)
              // The player flag is set right after the request, without waiting for
              // requestListenTogether to finish.
              showListenTogetherPlayer.value = true
          } else {
              // This branch is reached when neither the active nor the saved session belongs to
              // this chat, or when the matching playlist is empty.
              showListenTogetherLibrary.value = true
          }
        } }
    DropdownMenuItem(
        text = { Text("Gemeinsam hören") }, onClick = onListenTogetherClick,
        leadingIcon = { Icon(Icons.Default.Headphones, null) })

    // Detached music player, only enabled when the chat contains music
    val chatHasMusic = allChatMusicUrls.isNotEmpty()
    val onDetachedPlayerClick = remember {
        { showChatMenu.value = false; showDetachedMusicPlayer.value = true } }
    // With an empty allChatMusicUrls the item is still listed but disabled.
    DropdownMenuItem(
        text = { Text("Musik-Player") }, onClick = onDetachedPlayerClick,
        leadingIcon = { Icon(Icons.Default.LibraryMusic, null) }, enabled = chatHasMusic)

    // Listen Together setup sheet
    val onListenTogetherSetupClick = remember {
        { showChatMenu.value = false; showListenTogetherSetup.value = true } }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_playlist_setup)) }, onClick = onListenTogetherSetupClick,
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.PlaylistAdd, null) })

    // Group-only options
    if (isGroup) {
        val onGroupEditClick = remember {
            { showChatMenu.value = false; showGroupEditScreen.value = true } }
        DropdownMenuItem(
            text = { Text("Gruppe bearbeiten") }, onClick = onGroupEditClick,
            leadingIcon = { Icon(Icons.Default.Edit, null) })
        // Loading runs in viewModelScope, so it keeps going after the menu closes. The calendar
        // sheet is shown at once and may appear before the appointments have loaded.
        val onGroupCalendarClick = remember(viewModel, chatId) {
            { showChatMenu.value = false; viewModel.viewModelScope.launch { viewModel.loadGroupAppointments(chatId) }
              showGroupCalendarSheet.value = true } }
        DropdownMenuItem(
            text = { Text("Gruppenkalender") }, onClick = onGroupCalendarClick,
            leadingIcon = { Icon(Icons.Default.CalendarMonth, null) })
    }

    // LUMIS picker, hidden when either side has blocked the other
    if (!isContactBlocked && !amIBlockedByContact) {
        // This item is left out of the menu entirely, not just disabled, when either block flag is
        // true.
        val onLumisClick = remember {
            { showChatMenu.value = false; showLumisPicker.value = true } }
        DropdownMenuItem(
            text = { Text("LUMIS") }, onClick = onLumisClick,
            leadingIcon = { Icon(Icons.Default.AutoAwesome, null) })
    }

    // Chat background picker — available for both regular chats and groups
    val onChatBgPickClick = remember(chatBgPickerLauncher) {
        { showChatMenu.value = false; chatBgPickerLauncher.launch("image/*") } }
    DropdownMenuItem(
        text = { Text("Chat-Hintergrund wählen") }, onClick = onChatBgPickClick,
        leadingIcon = { Icon(Icons.Default.Wallpaper, null) })

    // Reset chat background — only shown when a background is actually set
    if (chatBgUri.value != null) {
        // The background is cleared in the view model, and chatBgUri is also set to null locally.
        // The null makes this reset item disappear on the next recomposition.
        val onClearChatBgClick = remember(viewModel, chatId) {
            { showChatMenu.value = false
              viewModel.clearChatBackground(chatId)
              chatBgUri.value = null } }
        DropdownMenuItem(
            text = { Text("Hintergrund zurücksetzen") }, onClick = onClearChatBgClick,
            leadingIcon = { Icon(Icons.Default.Restore, null) })
    }

    // Chat history export as HTML, file name built from the sanitized title
    val chatExportEnabled = !chatExportInProgress.value
    // The item label is a composable that renders from chatExportInProgress, so it can show export
    // progress instead of plain text.
    val exportItemText = @Composable { ChatExportProgressContent(chatExportInProgress) }
    val onExportClick = remember(title, chatExportLauncher) {
        { showChatMenu.value = false
          // Setting the flag before launching makes chatExportEnabled false on recomposition,
          // which blocks a second export while one runs. This code never sets the flag back to
          // false.
          chatExportInProgress.value = true
          // The regex deletes every character other than ASCII letters, digits, äöüÄÖÜß, space,
          // underscore and hyphen. For example, "Anna & Ben!" becomes "Chat_Anna  Ben.html",
          // keeping both spaces around the removed ampersand.
          chatExportLauncher.launch("Chat_${title.replace(Regex("[^a-zA-Z0-9äöüÄÖÜß _-]"), "")}.html")
        } }
    DropdownMenuItem(
        text = exportItemText, onClick = onExportClick,
        leadingIcon = { Icon(Icons.Default.SaveAlt, null) }, enabled = chatExportEnabled)

    // Clear chat messages
    val onClearChatClick = remember(viewModel, chatId) {
        { showChatMenu.value = false; viewModel.viewModelScope.launch { viewModel.clearChatMessages(chatId) }; Unit } }
    // The handler above ends with Unit so the lambda returns Unit, not the Job from launch, which
    // onClick requires. Clearing runs in viewModelScope, so closing the menu does not cancel it.
    DropdownMenuItem(
        text = { Text("Chat leeren") }, onClick = onClearChatClick,
        leadingIcon = { Icon(Icons.Default.DeleteSweep, null) })
    // Scheduled messages
    val onScheduledMessagesClick = remember {
        { showChatMenu.value = false; showScheduledMessagesDialog.value = true } }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_menu_scheduled_messages)) }, onClick = onScheduledMessagesClick,
        leadingIcon = { Icon(Icons.Default.Schedule, null) })

    // The divider sets Help apart from the chat actions above it, and it is shown in every kind of
    // chat.
    HorizontalDivider()
    // Help
    val onHelpClick = remember {
        { showChatMenu.value = false; showHelpDialog.value = true } }
    DropdownMenuItem(
        text = { Text("Hilfe") }, onClick = onHelpClick,
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.HelpOutline, null) })

    // Games and report — only in 1:1 chats, never in groups or Self-Chat
    if (!isGroup && !isSelfChat) {
        // Games and Report each get their own divider, and both appear only when the chat is
        // neither a group nor the self-chat.
        HorizontalDivider()
        val onGamePickerClick = remember {
            { showChatMenu.value = false; showGamePickerDialog.value = true } }
        DropdownMenuItem(
            text = { Text(stringResource(R.string.game_select_title)) }, onClick = onGamePickerClick,
            leadingIcon = { Icon(Icons.Default.SportsEsports, null) })

        HorizontalDivider()
        // Report only opens the report sheet, and the report itself is handled wherever
        // showReportSheet is read.
        val onReportClick = remember {
            { showChatMenu.value = false; showReportSheet.value = true } }
        DropdownMenuItem(
            text = { Text("Melden") }, onClick = onReportClick,
            leadingIcon = { Icon(Icons.Default.Flag, null) })
    }
}
