/*
 * Renders the parent-directory row of a lazy file list as clickable text. A tap hands the parent
 * File and the shared current-directory state to FileParentClickAction.
 */
package com.example.aiagent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/** 列表中的「上级」条目，点击后切换到父目录。 */
internal class FileParentItem(
    private val parent: File,
    private val currentDir: MutableState<File>,
) {
    /**
     * As a member extension on LazyItemScope, Content needs both this item and a lazy-list item
     * scope as receivers, such as inside an item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "📂 .. (上级)",
            modifier =
                Modifier
                    .clickable(onClick = FileParentClickAction(parent, currentDir))
                    .padding(8.dp),
        )
    }
}
