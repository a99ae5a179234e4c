package com.pellavio.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.data.network.UserResponse
import com.pellavio.app.ui.MainViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileView(
    userId: String,
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onUserClick: ((String) -> Unit)? = null
) {
    val contacts by viewModel.contacts.collectAsState(initial = emptyList())
    // Null when the user is not in the contact list.
    val contact = contacts.find { it.userId == userId }
    val userProfile = remember { mutableStateOf<UserResponse?>(null) }
    val showImageViewer = remember { mutableStateOf(false) }
    val selectedImageUrl = remember { mutableStateOf<String?>(null) }
    val uriHandler = LocalUriHandler.current
    
    // Get chat messages for shared media
    val messages by viewModel.getMessagesForChat(userId).collectAsState(initial = emptyList())
    // Re-filtered only when the message list changes, with the newest media first.
    val sharedMedia = remember(messages) {
        messages.filter { it.mediaType == "image" || it.mediaType == "video" }
            .sortedByDescending { it.timestamp }
    }
    
    // Load user profile
    LaunchedEffect(userId) {
        // Runs once per userId. Until it returns, or if it yields null, names and images come from
        // the contact entry, and about and links stay null.
        val profile = viewModel.getUserProfile(userId)
        userProfile.value = profile
    }
    
    val profileImageUrl = userProfile.value?.profileImageUrl ?: contact?.profileImageUrl
    // Elvis falls through only on null, so an empty server name or username is still shown. The
    // localized "unknown" label appears only when every source is null.
    val displayName = userProfile.value?.name ?: contact?.username ?: contact?.fakeNumber ?: stringResource(R.string.profile_unknown)
    val userAbout = userProfile.value?.info
    val userLinks = userProfile.value?.links
    // A user missing from contacts counts as not anonymous.
    val isAnonymous = contact?.isAnonymous ?: false
    val fakeNumber = userProfile.value?.fakeNumber ?: (contact?.fakeNumber ?: "")
    // Falls back to fakeNumber, which is an empty string when neither the profile nor the contact
    // has one.
    val letheId = userProfile.value?.letheId ?: fakeNumber

    Scaffold(
        topBar = {
            TopAppBar(
                title = { UserProfileViewTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        UserProfileViewBackIcon()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        UserProfileViewContent(
            padding = padding,
            profileImageUrl = profileImageUrl,
            displayName = displayName,
            onUserClick = onUserClick,
            userId = userId,
            userAbout = userAbout,
            isAnonymous = isAnonymous,
            fakeNumber = fakeNumber,
            userLinks = userLinks,
            uriHandler = uriHandler,
            sharedMedia = sharedMedia,
            showImageViewer = showImageViewer,
            letheId = letheId,
            selectedImageUrl = selectedImageUrl
        )
    }
}
