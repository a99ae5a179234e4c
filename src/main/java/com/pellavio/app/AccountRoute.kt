/*
 * Defines the navigation destination that renders the account screen from the activity's shared
 * view model. Render collects seven view-model state flows as Compose state, so every emission
 * recomposes the screen, and it requests the saved accounts once when the destination is first
 * composed. Nullable user fields become plain display values with empty or false defaults. Each
 * action is a remembered lambda that forwards to the view model or the NavHostController, and some
 * view-model calls run inside viewModelScope.launch. Everything is then handed to AccountScreen as
 * parameters.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.logout
import com.pellavio.app.ui.resetOnboarding
import com.pellavio.app.ui.screens.AccountScreen
import com.pellavio.app.ui.setAdminPanelPassword
import com.pellavio.app.ui.updateInfo
import com.pellavio.app.ui.updateInstagram
import com.pellavio.app.ui.updateLinks
import com.pellavio.app.ui.updateProfile
import com.pellavio.app.ui.updateTiktok
import com.pellavio.app.ui.updateYoutube
import kotlinx.coroutines.launch

/**
 * A stateless singleton, so all per-screen state lives in the activity's view model and is read
 * anew on every Render.
 */
internal object AccountRoute : AppRoute {

    /**
     * The navigation string this destination is registered under.
     */
    override val route: String = "account"

    @Composable
    override fun Render(
        activity: MainActivity,
        navController: NavHostController,
        scope: AnimatedContentScope,
        navEntry: NavBackStackEntry,
    ) {
        // The `by` delegate reads the flow's latest value on each recomposition, so a new
        // currentUser emission redraws every field derived from it below.
        val currentUser by activity.viewModel.currentUser.collectAsState()
        val inviteLinkUrl by activity.viewModel.inviteLinkUrl.collectAsState()
        val inviteLinkError by activity.viewModel.inviteLinkError.collectAsState()
        val inviteLinkLoading by activity.viewModel.inviteLinkLoading.collectAsState()
        val myDatingProfile by activity.viewModel.myDatingProfile.collectAsState()
        val adminPanelPasswordSet by activity.viewModel.adminPanelPasswordSet.collectAsState()
        val adminPanelPasswordMessage by activity.viewModel.adminPanelPasswordMessage.collectAsState()

        // Keying on Unit runs the load once each time this destination enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            activity.viewModel.loadSavedAccounts()
        }

        val viewModel = activity.viewModel
        // orEmpty turns a missing user or name into "", so while currentUser is still null the
        // screen gets empty strings rather than null.
        val currentAccountName = currentUser?.name.orEmpty()
        val currentFakeNumber = currentUser?.fakeNumber.orEmpty()
        val currentProfileImageUrl = currentUser?.profileImageUrl
        val currentInstagram = currentUser?.instagram
        val currentTiktok = currentUser?.tiktok
        val currentYoutube = currentUser?.youtube
        // A null user or a null flag both collapse to false, so an unloaded user shows as not
        // age-verified.
        val currentAgeVerified = currentUser?.ageVerified ?: false
        // This value comes from the separate myDatingProfile flow, so it can be null even when
        // currentUser is set.
        val currentDatingUsername = myDatingProfile?.username
        val currentLetheId = currentUser?.letheId

        // remember keeps the same lambda instance across recompositions and rebuilds it only when
        // the key changes, so AccountScreen receives stable callbacks.
        val onBackAction: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onSaveNickname = remember(activity) {
            { nickname: String -> activity.viewModel.updateProfile(nickname) }
        }
        val onSaveInfo: (String) -> Unit = remember(activity) {
            { info: String -> activity.viewModel.updateInfo(info) }
        }
        val onSaveLinks: (String) -> Unit = remember(activity) {
            { links: String -> activity.viewModel.updateLinks(links) }
        }
        val onSaveInstagram: (String) -> Unit = remember(activity) {
            { instagram: String -> activity.viewModel.updateInstagram(instagram) }
        }
        // TikTok, YouTube, onboarding reset and admin password are launched in viewModelScope, so
        // that work is tied to the view model and keeps running after the user leaves this screen.
        // Nickname, info, links and Instagram are called directly.
        val onSaveTiktok: (String) -> Unit = remember(activity) {
            { tiktok: String -> activity.viewModel.viewModelScope.launch { activity.viewModel.updateTiktok(tiktok) } }
        }
        val onSaveYoutube: (String) -> Unit = remember(activity) {
            { youtube: String -> activity.viewModel.viewModelScope.launch { activity.viewModel.updateYoutube(youtube) } }
        }
        val onPickProfileImage = remember(activity) {
            { imageUri: Uri -> activity.viewModel.uploadProfileImage(imageUri) }
        }
        val onShareInviteLink = remember(activity) {
            { activity.viewModel.shareInviteLink(activity) }
        }
        val onCreateInviteLink = remember(activity) {
            { activity.viewModel.generateInviteLink() }
        }
        val onLogout = remember(activity, navController) {
            {
                // Login opens once the user is cleared, so nothing sends a still signed-in user on.
                activity.viewModel.viewModelScope.launch {
                    activity.viewModel.logout()
                    // popUpTo(0) with inclusive = true removes every back-stack entry, so pressing
                    // back on login cannot return to this screen.
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                }
                // launch returns a Job, and this explicit Unit gives the lambda the type () ->
                // Unit.
                Unit
            }
        }
        // Reloads the saved accounts and returns to the login screen with a cleared back stack
        val onDeleteAccount = remember(activity, navController) {
            {
                // Runs synchronously in the click handler, before the navigation below, with no
                // coroutine involved.
                activity.viewModel.loadSavedAccounts()
                navController.navigate("login") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        // There is no popUpTo here, so the account screen stays on the back stack beneath
        // "freunde_werben".
        val onNavigateToFreundeWerben = remember(navController) {
            { navController.navigate("freunde_werben") }
        }
        val onResetOnboarding: () -> Unit = remember(activity) {
            { activity.viewModel.viewModelScope.launch { activity.viewModel.resetOnboarding() } }
        }
        // The (Boolean, String?) callback supplied by AccountScreen is passed through to
        // buyVerification unchanged.
        val onBuyVerification = remember(activity) {
            { callback: (Boolean, String?) -> Unit ->
                activity.viewModel.buyVerification(callback)
            }
        }
        // Like the age flag, each role flag defaults to false while the user is null.
        val isVerified = currentUser?.isVerified ?: false
        val isAdmin = currentUser?.isAdmin ?: false
        val isModerator = currentUser?.isModerator ?: false
        val onLoadAdminPanelPasswordStatus = remember(activity) {
            {
                activity.viewModel.loadAdminPanelPasswordStatus()
            }
        }
        // The admin password status and message are read from the flows collected at the top, and
        // onClearAdminPanelPasswordMessage lets the screen reset that message.
        val onSetAdminPanelPassword: (String) -> Unit = remember(activity) {
            { password: String ->
                activity.viewModel.viewModelScope.launch { activity.viewModel.setAdminPanelPassword(password) }
            }
        }
        val onClearAdminPanelPasswordMessage = remember(activity) {
            {
                activity.viewModel.clearAdminPanelPasswordMessage()
            }
        }
        // styxBalance falls back to 0 for a null user, and chatBackgroundUri is always passed as
        // null from this route.
        AccountScreen(
            viewModel = viewModel,
            onBack = onBackAction,
            currentAccountName = currentAccountName,
            mainFakeNumber = currentFakeNumber,
            profileImageUrl = currentProfileImageUrl,
            inviteLinkUrl = inviteLinkUrl,
            inviteLinkError = inviteLinkError,
            inviteLinkLoading = inviteLinkLoading,
            profileInfo = currentUser?.info,
            profileLinks = currentUser?.links,
            instagram = currentInstagram,
            tiktok = currentTiktok,
            youtube = currentYoutube,
            onSaveNickname = onSaveNickname,
            onSaveInfo = onSaveInfo,
            onSaveLinks = onSaveLinks,
            onSaveInstagram = onSaveInstagram,
            onSaveTiktok = onSaveTiktok,
            onSaveYoutube = onSaveYoutube,
            onPickProfileImage = onPickProfileImage,
            onShareInviteLink = onShareInviteLink,
            onCreateInviteLink = onCreateInviteLink,
            onLogout = onLogout,
            onDeleteAccount = onDeleteAccount,
            isAgeVerified = currentAgeVerified,
            datingUsername = currentDatingUsername,
            letheId = currentLetheId,
            chatBackgroundUri = null,
            onNavigateToFreundeWerben = onNavigateToFreundeWerben,
            onResetOnboarding = onResetOnboarding,
            isVerified = isVerified,
            styxBalance = currentUser?.styx ?: 0,
            onBuyVerification = onBuyVerification,
            isAdmin = isAdmin,
            isModerator = isModerator,
            adminPanelPasswordSet = adminPanelPasswordSet,
            onLoadAdminPanelPasswordStatus = onLoadAdminPanelPasswordStatus,
            onSetAdminPanelPassword = onSetAdminPanelPassword,
            adminPanelPasswordMessage = adminPanelPasswordMessage,
            onClearAdminPanelPasswordMessage = onClearAdminPanelPasswordMessage
        )
    }
}
