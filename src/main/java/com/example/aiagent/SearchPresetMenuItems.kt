/*
 * Lists each search preset name as a dropdown menu item. Choosing one stores the name as the
 * selection, copies the preset's URL and name into the temporary edit fields, and closes the menu.
 */
package com.example.aiagent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Items for the search preset exposed dropdown menu. */
@Composable
internal fun ColumnScope.SearchPresetMenuItems(
    searchPresets: Map<String, String>,
    selectedSearch: MutableState<String>,
    tempSearchUrl: MutableState<String>,
    tempSearchName: MutableState<String>,
    searchExpanded: MutableState<Boolean>,
) {
    // Menu order follows the map's key iteration order. A null lookup becomes an empty URL.
    searchPresets.keys.forEach { key ->
        DropdownMenuItem(
            text = { Text(key) },
            onClick = {
                selectedSearch.value = key
                tempSearchUrl.value = searchPresets[key] ?: ""
                tempSearchName.value = key
                searchExpanded.value = false
            },
        )
    }
}
