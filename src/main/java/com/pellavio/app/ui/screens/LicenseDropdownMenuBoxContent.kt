/*
 * Renders the license picker's anchor text field and, below it, the dropdown menu, both driven by
 * two shared states: licenseState holds the shown text and licenseExpandedState decides whether
 * the menu is open. It extends ExposedDropdownMenuBoxScope, so it can only be called inside an
 * ExposedDropdownMenuBox.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Contents of the license box: the anchor text field with its toggle icon, and the license menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.LicenseDropdownMenuBoxContent(
    licenseState: MutableState<String>,
    licenseExpandedState: MutableState<Boolean>,
    label: @Composable () -> Unit,
) {
    val license = licenseState.value
    // menuAnchor positions the menu against this field, and PrimaryNotEditable marks the field as
    // a non-editable anchor.
    val modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable)
    OutlinedTextField(
        value = license,
        onValueChange = { value: String -> licenseState.value = value },
        modifier = modifier,
        label = label,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(licenseExpandedState.value) },
    )
    val expanded = licenseExpandedState.value
    // Dismissal only clears the expanded flag; the menu items receive both states.
    ExposedDropdownMenu(
        expanded,
        { licenseExpandedState.value = false },
    ) {
        LicenseDropdownMenuItems(licenseState, licenseExpandedState)
    }
}
