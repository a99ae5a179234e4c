/*
 * Adds a category filter to a top app bar, shown only while the first VIP tab is selected, with a
 * dropdown listing vipCategories for the given age verification. All state lives in the
 * MutableState holders passed in, so the menu's open flag, the chosen category and the search
 * query are shared with the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class `TopAppBarActions`(
	private val selectedVipTab: androidx.compose.runtime.MutableIntState,
	private val showCategoryMenu: androidx.compose.runtime.MutableState<Boolean>,
	private val is18Verified: Boolean,
	private val selectedCategory: androidx.compose.runtime.MutableState<String>,
	private val isSearchActive: androidx.compose.runtime.MutableState<Boolean>,
	private val searchQuery: androidx.compose.runtime.MutableState<String>
) {
	@Composable
	fun invoke(scope: androidx.compose.foundation.layout.RowScope): kotlin.Unit {
					// Category filter button (only in VIP Content tab)
			if (selectedVipTab.intValue == 0) {
				// The Box anchors the DropdownMenu to the button, so the menu opens next to it.
				Box() {
					IconButton(onClick = { showCategoryMenu.value = true }) {
						Icon(
							Icons.Default.FilterList,
							contentDescription = "Filter by category"
						)
					}
					// The menu is open only while showCategoryMenu is true; tapping outside clears
					// it, and so does picking a category.
					DropdownMenu(
						expanded = showCategoryMenu.value,
						onDismissRequest = { showCategoryMenu.value = false }
					) {
						// The offered categories depend on the age verification
						vipCategories(is18Verified).forEach { category ->
							DropdownMenuItem(
								text = {
									Text(
										text = category,
										maxLines = 1,
										modifier = Modifier.weight(1f)
									)
								},
								onClick = {
									selectedCategory.value = category
									if (!isSearchActive.value) {
										// The query is cleared only when search is not active, so
										// an open search keeps its text; for example, the query
										// "abc" with search closed becomes empty.
										searchQuery.value = ""
									}
									showCategoryMenu.value = false
								},
								trailingIcon = if (selectedCategory.value == category) {
									{ Icon(Icons.Default.Check, contentDescription = null) }
								} else null
							)
						}
					}
				}
			}
	}
}
