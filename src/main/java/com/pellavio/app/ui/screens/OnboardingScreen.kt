/*
 * Shows a two-page first-run pager over a vertical gradient, with page dots and a single action
 * button in a row beneath it. OnboardingScreen holds the acceptance flag and passes it down to the
 * second page, whose row flips it through onAcceptedChange. The finish button reads the same flag,
 * so checkbox and button always agree. The forward arrow scrolls the pager from a coroutine in the
 * screen's own scope. Both pages scroll vertically on their own, and one helper builds each
 * feature line from an icon and two string resources.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import kotlinx.coroutines.launch

/**
 * First-run introduction in two pages: a welcome page, then the main features with the privacy
 * notice. [onComplete] runs only from the finish button on the second page, and that button stays
 * disabled until the notice is accepted. Saving the "shown" flag and leaving are the caller's part.
 */
@Composable
fun OnboardingScreen(onComplete: () -> Unit) {
    // The count of 2 has to match the two branches in the pager content and the repeat(2) for the
    // dots; a third page needs all three changed.
    val pagerState = rememberPagerState(pageCount = { 2 })
    // Needed because animateScrollToPage suspends while onClick does not; the scope is cancelled
    // when the screen leaves the composition, and any running scroll stops with it.
    val scope = rememberCoroutineScope()
    // Saveable, so a rotation on the second page does not drop the acceptance.
    var privacyAccepted by rememberSaveable { mutableStateOf(false) }

    // The gradient runs from primaryContainer at the top to surface at the bottom and lies behind
    // both pages and the button row.
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.surface))
        )
    ) {
        // systemBarsPadding keeps the pager and buttons clear of the status and navigation bars,
        // while the gradient still fills the whole screen behind them.
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            // weight(1f) gives the pager whatever height the button row leaves, so the row stays
            // at the bottom. Every page index other than 0 shows the features page.
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
                if (page == 0) OnboardingWelcomePage()
                else OnboardingFeaturesPage(accepted = privacyAccepted, onAcceptedChange = { privacyAccepted = it })
            }
            // Page dots on the left; on the right the forward button, which becomes the finish
            // button on the last page.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot for currentPage is drawn at 10 dp in primary, the other at 8 dp in
                // onSurface at 30% alpha.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    repeat(2) { index ->
                        val selected = pagerState.currentPage == index
                        Box(
                            Modifier.size(if (selected) 10.dp else 8.dp).clip(CircleShape).background(
                                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
                            )
                        )
                    }
                }
                // The choice follows currentPage, not the arrow, so swiping to the second page by
                // hand also swaps in the finish button.
                if (pagerState.currentPage == 0) {
                    // The target page's title doubles as the label for screen readers.
                    FilledIconButton(onClick = { scope.launch { pagerState.animateScrollToPage(1) } }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = stringResource(R.string.onboarding_page2_title))
                    }
                } else {
                    // Enabled by the same saveable flag the checkbox row writes, so unticking the
                    // box disables the button again; onComplete is passed through unchanged.
                    Button(onClick = onComplete, enabled = privacyAccepted, shape = RoundedCornerShape(16.dp)) {
                        Text(stringResource(R.string.onboarding_understood), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Welcome page: a lock in a 100 dp primary tile, then title and subtitle, centred horizontally.
 * verticalScroll keeps the text reachable when it is taller than the page, as with large font
 * settings.
 */
@Composable
private fun OnboardingWelcomePage() {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The lock has no content description; the title below carries the meaning for screen
        // readers.
        Surface(modifier = Modifier.size(100.dp), shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.primary, tonalElevation = 8.dp) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(48.dp))
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.onboarding_page1_title), fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.onboarding_page1_subtitle), fontSize = 14.sp, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
}

/**
 * Second page: title, subtitle, three feature lines, the privacy text in a card and the acceptance
 * row. It keeps no state except the scroll position: accepted comes from OnboardingScreen, and
 * every change goes back through onAcceptedChange.
 */
@Composable
private fun OnboardingFeaturesPage(accepted: Boolean, onAcceptedChange: (Boolean) -> Unit) {
    // Created here rather than inline in verticalScroll, so the hint overlay at the end of the Box
    // can read canScrollForward from the same state.
    val scrollState = rememberScrollState()
    // A Box, so the scroll hint can be laid over the bottom of the scrolling column instead of
    // taking space in it.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(scrollState).padding(horizontal = 32.dp, vertical = 24.dp)) {
            Text(stringResource(R.string.onboarding_page2_title), fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, color = MaterialTheme.colorScheme.onSurface)
            Text(stringResource(R.string.onboarding_page2_subtitle), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            Spacer(Modifier.height(24.dp))
            OnboardingFeatureRow(Icons.Default.Person, R.string.onboarding_feature_contacts_title, R.string.onboarding_feature_contacts_desc)
            OnboardingFeatureRow(Icons.Default.PersonAdd, R.string.onboarding_feature_invite_title, R.string.onboarding_feature_invite_desc)
            OnboardingFeatureRow(Icons.Default.Shield, R.string.onboarding_feature_privacy_title, R.string.onboarding_feature_privacy_desc)
            Spacer(Modifier.height(8.dp))
            // The surfaceVariant background sets the privacy notice apart from the feature lines;
            // its wording comes only from onboarding_privacy_text.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Text(stringResource(R.string.onboarding_privacy_text), modifier = Modifier.padding(12.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(8.dp))
            // The whole row toggles, so the label is a tap target too; the checkbox itself only
            // shows the state.
            Row(
                modifier = Modifier.fillMaxWidth().toggleable(value = accepted, role = Role.Checkbox, onValueChange = onAcceptedChange).padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With a null onCheckedChange the Checkbox adds no click handling of its own,
                // which leaves the row as the single toggle that screen readers announce as a
                // checkbox.
                Checkbox(checked = accepted, onCheckedChange = null)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.onboarding_accept_privacy), fontSize = 14.sp)
            }
        }
        // Shown while part of the page lies below the visible area, so the checkbox at the end is
        // not missed; it goes away once the user has scrolled to the end. A plain Row rather than a
        // Surface, which would swallow taps on the content beneath it.
        if (scrollState.canScrollForward) {
            // Aligned to the bottom centre and drawn above the column; the arrow icon has no
            // description because the text next to it says the same.
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp).clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.secondaryContainer).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.onboarding_scroll_hint), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSecondaryContainer)
            }
        }
    }
}

/**
 * One feature line: a 44 dp primary tile with a 24 dp icon, then the title in bold and the
 * description at 70% alpha. titleRes and descRes must be string resource ids. Top alignment keeps
 * the tile level with the title when the description wraps.
 */
@Composable
private fun OnboardingFeatureRow(icon: ImageVector, titleRes: Int, descRes: Int) {
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalAlignment = Alignment.Top) {
        Surface(modifier = Modifier.size(44.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primary) {
            Box(contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(24.dp))
            }
        }
        Spacer(Modifier.width(16.dp))
        Column {
            Text(stringResource(titleRes), fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
            Text(stringResource(descRes), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
        }
    }
}
