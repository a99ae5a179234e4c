/*
 * Turns each NavHost destination into a call of its route wrapper. Every builder first gets its
 * own back-stack entry from destinationEntry. It then passes that entry, usually with this
 * AnimatedContentScope, to a wrapper built from the activity (or a Context) and the
 * NavHostController. The wrappers are reached in five call shapes: invoked like a function with
 * (scope, entry), a Content(scope, entry) method, Content(entry) inside with, AccountRoute.Render
 * with the scope as its third argument, and a single call that takes the entry last and no scope.
 * Nothing is remembered here, so each recomposition of a builder evaluates its wrapper expression
 * anew.
 */
package com.pellavio.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.data.local.UserEntity

// Builders of the NavHost destinations in MainActivityNavHostContent. Each one runs as the
// content of its `composable(route)`, so `this` is the destination's AnimatedContentScope, and
// hands the scope and the back-stack entry to the route wrapper of the same route.

/**
 * The back-stack entry this destination is composed for. The NavHost provides every destination
 * with its own entry as view-model store owner; unlike `navController.currentBackStackEntry` this
 * stays the right entry while an enter or exit animation runs.
 */
@Composable
internal fun destinationEntry(): NavBackStackEntry =
    checkNotNull(LocalViewModelStoreOwner.current) { "Nicht innerhalb eines NavHost-Ziels" } as NavBackStackEntry

// ── Start, Login, Konto ─────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.onboardingScreen(context: Context, navController: NavHostController) {
    // This is the only builder given a plain Context instead of the MainActivity. destinationEntry
    // throws IllegalStateException when no view-model store owner is present. It throws
    // ClassCastException when the owner is not a back-stack entry, so every builder must run
    // inside a NavHost destination.
    OnboardingDestination(context, navController)(this, destinationEntry())
}

/**
 * The wrapper is created inside the builder without remember, so the instance built here is not
 * kept between compositions. Any state that must survive lives beyond this line, for example in
 * view models scoped to the entry.
 */
@Composable
internal fun AnimatedContentScope.loginScreen(activity: MainActivity, navController: NavHostController) {
    LoginComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.settingsAccountScreen(activity: MainActivity, navController: NavHostController) {
    // AccountRoute is not constructed here. Render receives the activity, the controller, this
    // scope and the entry in one call, with the scope as the third argument.
    AccountRoute.Render(activity, navController, this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.settingsMultiAccountScreen(activity: MainActivity, navController: NavHostController) {
    // The entry is read in this builder's own composition before with changes the receiver.
    val entry = destinationEntry()
    // Inside with, the route object is the receiver, and the outer AnimatedContentScope stays
    // reachable as an implicit receiver of the lambda. That is why Content is given only the entry
    // explicitly.
    with(MultiAccountRoute(activity, navController)) { Content(entry) }
}

@Composable
internal fun AnimatedContentScope.inviteFriendsScreen(activity: MainActivity, navController: NavHostController) {
    FriendWerbenDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.ageVerificationScreen(activity: MainActivity, navController: NavHostController) {
    AgeVerificationDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.deviceAuthScreen(activity: MainActivity, navController: NavHostController) {
    // The wrapper exposes Content as a method that takes the scope and entry as ordinary
    // arguments, instead of being invoked directly. The scope passed is the one this destination's
    // enter and exit transitions run in.
    DeviceAuthRequestRoute(activity, navController).Content(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.passwordResetApprovalScreen(activity: MainActivity, navController: NavHostController) {
    // Same method shape as deviceAuthScreen: construct, then call Content with this scope and the
    // entry.
    PasswordResetDeviceApprovalRoute(activity, navController).Content(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.userProfileScreen(activity: MainActivity, navController: NavHostController) {
    // The builder passes no route arguments of its own; a profile key can reach the wrapper only
    // through the entry's arguments.
    UserProfileRoute(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.devicesScreen(activity: MainActivity, navController: NavHostController) {
    DevicesComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.supportScreen(activity: MainActivity, navController: NavHostController) {
    SupportDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.coinsScreen(activity: MainActivity, navController: NavHostController) {
    CoinsComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.familyScreen(activity: MainActivity, navController: NavHostController) {
    FamilyRoute(activity, navController)(this, destinationEntry())
}

// ── Kontakte ────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.contactsScreen(activity: MainActivity, navController: NavHostController) {
    ContactlistRoute(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.contactImportScreen(activity: MainActivity, navController: NavHostController) {
    // Import, blocked-users and share-target builders all use the invocation shape with activity
    // and controller.
    ContactImportComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.blockedUsersScreen(activity: MainActivity, navController: NavHostController) {
    BlockedUsersDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.shareTargetScreen(activity: MainActivity, navController: NavHostController) {
    ShareTargetDestination(activity, navController)(this, destinationEntry())
}

// ── Chat-Medien ─────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.chatVideoEditorScreen(activity: MainActivity, navController: NavHostController) {
    MainActivityChatVideoRoute(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.imageEditorScreen(activity: MainActivity, navController: NavHostController) {
    ImageEditorDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.liveMapsScreen(activity: MainActivity, navController: NavHostController) {
    MainActivityLiveMapsRoute(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.documentViewerScreen(activity: MainActivity, navController: NavHostController) {
    // Method shape again: DocumentViewerRoute.Content gets the scope and entry explicitly.
    DocumentViewerRoute(activity, navController).Content(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.codeViewerScreen(activity: MainActivity, navController: NavHostController) {
    CodeViewerComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.fullscreen3dScreen(navController: NavHostController) {
    // No activity is passed; the 3D viewer wrapper is built from the controller alone and gets
    // only the scope and entry beyond that.
    FullScreen3DViewerDestination(navController)(this, destinationEntry())
}

// ── Anrufe ──────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.incomingCallScreen(activity: MainActivity, navController: NavHostController) {
    IncomingCallRoute(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.voiceCallScreen(activity: MainActivity, navController: NavHostController) {
    // One call with the entry as third argument. This scope is not handed over, so the call screen
    // gets no AnimatedContentScope from this builder.
    VoiceCallRoute(activity, navController, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.videoCallScreen(activity: MainActivity, navController: NavHostController) {
    // Same single-call shape as voiceCallScreen, with the entry last and no scope.
    VideoCallRoute(activity, navController, destinationEntry())
}

// ── Status ──────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.statusesScreen(activity: MainActivity, navController: NavHostController) {
    StatusComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.statusViewScreen(activity: MainActivity, navController: NavHostController) {
    // The status viewer, like the other builders, gets no status id from here; any id reaches it
    // only through the entry's arguments.
    StatusViewerRoute(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.statusCreateScreen(activity: MainActivity, navController: NavHostController) {
    StatusCreationRoute(activity, navController)(this, destinationEntry())
}

// ── Sparks ──────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.sparksProfileScreen(activity: MainActivity, navController: NavHostController) {
    SparksProfileComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.sparksSoundScreen(activity: MainActivity, navController: NavHostController) {
    SparkSoundDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.sparkEditorScreen(activity: MainActivity, navController: NavHostController) {
    SparkAddEditorDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.sparkEditorMultiScreen(activity: MainActivity, navController: NavHostController) {
    SparkAddDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.sparkStatsScreen(activity: MainActivity, navController: NavHostController) {
    SparkStatsComposable(activity, navController)(this, destinationEntry())
}

// ── Creator, VIP, Inhalte, Live ─────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.vipScreen(activity: MainActivity, navController: NavHostController) {
    VipComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.creatorDashboardScreen(activity: MainActivity, navController: NavHostController) {
    CreatorsDashboardComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.creatorStripePayoutScreen(activity: MainActivity, navController: NavHostController) {
    CreatorStripePayoutComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.creatorAddArticleScreen(activity: MainActivity, navController: NavHostController) {
    CreatorAddArticleComposable(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.contentEditorScreen(activity: MainActivity, navController: NavHostController) {
    ContentEditorComposable(activity, navController)(this, destinationEntry())
}

/** Neuer Inhalt, geöffnet auf dem Spark-Tab. */
@Composable
internal fun AnimatedContentScope.contentEditorSparkScreen(activity: MainActivity, navController: NavHostController) {
    // This uses a wrapper separate from contentEditorScreen's, though both are built from the same
    // activity and controller.
    NewContentEditorDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.contentEditorByIdScreen(activity: MainActivity, navController: NavHostController) {
    // No content id is read here; the wrapper gets the entry, and with it whatever arguments the
    // route carries.
    EditContentEditorDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.creatorApplyScreen(activity: MainActivity, navController: NavHostController) {
    val entry = destinationEntry()
    // Same with-receiver shape as settingsMultiAccountScreen: the entry is taken outside with and
    // is the only explicit argument of Content.
    with(CreatorBewerbungRoute(activity, navController)) { Content(entry) }
}

@Composable
internal fun AnimatedContentScope.payForCreatorScreen(navController: NavHostController) {
    // Like fullscreen3dScreen, this builder takes no activity, and the wrapper is built from the
    // controller only.
    PayForCreatorDestination(navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.liveRoomScreen(activity: MainActivity, navController: NavHostController) {
    // The live builders (room, stream settings, creator live) all call a Content method with this
    // scope and the entry.
    LiveRoomRoute(activity, navController).Content(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.livestreamSettingsScreen(activity: MainActivity, navController: NavHostController) {
    LiveStreamConfigRoute(activity, navController).Content(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.creatorLiveScreen(activity: MainActivity, navController: NavHostController) {
    CreatorLiveRoute(activity, navController).Content(this, destinationEntry())
}

// ── Nearby ──────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.nearbyProfileScreen(activity: MainActivity, navController: NavHostController) {
    NearbyProfileRoute(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.nearbyDetailScreen(activity: MainActivity, navController: NavHostController) {
    // Only the entry carries any detail key; this builder passes just the activity, the controller
    // and the scope.
    NearbyDetailRoute(activity, navController)(this, destinationEntry())
}

// ── Spiele ──────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.gamesScreen(activity: MainActivity, navController: NavHostController) {
    MainActivityGamesRoute(activity, navController)(this, destinationEntry())
}

/** Spieleliste, geöffnet auf der Einzelspieler-Rangliste. */
@Composable
internal fun AnimatedContentScope.gamesSingleplayerScreen(activity: MainActivity, navController: NavHostController) {
    // The singleplayer variant uses a different wrapper from gamesScreen, with the same invocation
    // shape.
    GamesRoute(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.jumpOrDieScreen(activity: MainActivity, navController: NavHostController) {
    // Single-call shape like the call screens: the entry is the third argument and no
    // AnimatedContentScope is passed.
    JumpOrDieRoute(activity, navController, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.jumpOrDieSoloScreen(activity: MainActivity, navController: NavHostController) {
    // The solo variant differs from jumpOrDieScreen in shape: its wrapper is invoked with both
    // this scope and the entry.
    JumpOrDieDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.pinballScreen(activity: MainActivity, navController: NavHostController) {
    PinballDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.pinballSoloScreen(activity: MainActivity, navController: NavHostController) {
    // The solo pinball wrapper is separate from pinballScreen's, and both use the invocation
    // shape.
    PinballSoloDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.tiltNDropScreen(activity: MainActivity, navController: NavHostController) {
    TiltNDropDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.sketchNCheckLobbyScreen(activity: MainActivity, navController: NavHostController) {
    // The lobby is reached through its own wrapper; the builder adds nothing beyond the scope and
    // entry.
    LobbySknChDestination(activity, navController)(this, destinationEntry())
}

// ── Musik ───────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.musicLibraryDetailsScreen(activity: MainActivity, navController: NavHostController) {
    MusicLibraryDetailsRoute(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.musicAddEditScreen(activity: MainActivity, navController: NavHostController) {
    MusicAddEditDestination(activity, navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.nocturnMediaGrantScreen(activity: MainActivity, navController: NavHostController) {
    // Method shape again: Content is called with this scope and the entry as explicit arguments.
    NocturnMediaGrantRoute(activity, navController).Content(this, destinationEntry())
}

// ── Einstellungen mit eigenem Routen-Wrapper ────────────────────────────

@Composable
internal fun AnimatedContentScope.settingsInfoScreen(navController: NavHostController) {
    // The info and log-viewer builders take only the controller, so neither wrapper receives the
    // activity from here.
    InfoRoute(navController)(this, destinationEntry())
}

@Composable
internal fun AnimatedContentScope.logViewerScreen(navController: NavHostController) {
    LogViewerRoute(navController)(this, destinationEntry())
}

/**
 * The parameter order differs from every other builder: controller first, then activity, then the
 * current-user State.
 */
@Composable
internal fun AnimatedContentScope.settingsBackendScreen(
    navController: NavHostController,
    activity: MainActivity,
    currentUser: State<UserEntity?>,
) {
    // currentUser is passed as a State and never read here, so a user change does not recompose
    // this builder. Only composables that read its value inside the wrapper are invalidated.
    BackendScreenDestination(navController, activity, currentUser)(this, destinationEntry())
}
