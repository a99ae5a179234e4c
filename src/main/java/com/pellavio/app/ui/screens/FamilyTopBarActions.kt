/*
 * Turns a loading flag owned by the caller into top-bar content. Because invoke reads the flag
 * through State, each change recomposes the bar and swaps between the spinner and the refresh
 * button. The refresh runs in the view model's coroutine scope rather than in this composable's
 * scope.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadFamilyStatus
import kotlinx.coroutines.launch

// トップバーのアクション: 読み込み中はインジケーター、それ以外は再読み込みボタンを表示する。
internal class FamilyTopBarActions(
    private val viewModel: MainViewModel,
    private val familyLoading: State<Boolean>,
    private val refreshIcon: @Composable () -> Unit
) {
    @Composable
    operator fun invoke(topAppBar: RowScope) {
        // Reading value here subscribes this composition, so toggling the flag recomposes the bar.
        if (familyLoading.value) {
            // The indicator is a 24 dp square; the end padding applied after size leaves 16 dp of
            // width for the ring.
            CircularProgressIndicator(modifier = Modifier.size(24.dp).padding(end = 8.dp), strokeWidth = 2.dp)
        } else {
            // Keyed on viewModel, so the same click lambda is reused across recompositions until
            // the view model changes. The trailing Unit makes the lambda return Unit instead of
            // the launched Job, which matches the type onClick expects.
            val onRefresh = remember(viewModel) { { viewModel.viewModelScope.launch { viewModel.loadFamilyStatus() }; Unit } }
            IconButton(onClick = onRefresh, content = refreshIcon)
        }
    }
}
