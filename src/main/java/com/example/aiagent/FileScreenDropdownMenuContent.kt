/*
 * Builds the long-press menu entries for one file, each wired to an action object that receives
 * the shared states it changes. Which entries appear depends on the file: Edit only for
 * non-directories, Analyze only for APK files while no analysis is running, and Delete and Move
 * every time. The composable itself changes no state; all changes happen inside the action objects
 * when an entry is clicked.
 */
package com.example.aiagent

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * 下拉菜单内容
 */
@Composable
internal fun ColumnScope.FileScreenDropdownMenuContent(
    file: File,
    scope: CoroutineScope,
    editText: MutableState<String>,
    editingFile: MutableState<File?>,
    showEditDialog: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    isAnalyzing: MutableState<Boolean>,
    context: Context,
    analysisResult: MutableState<String?>,
    showAnalysisDialog: MutableState<Boolean>
) {
    // 菜单项：编辑、分析、删除、移动
    if (!file.isDirectory) {
        DropdownMenuItem(
            text = { Text("编辑") },
            onClick = FileEditAction(
                scope = scope,
                file = file,
                editText = editText,
                editingFile = editingFile,
                showEditDialog = showEditDialog,
                showMenu = showMenu
            )
        )
    }
    // The extension is lowercased before comparing, so "App.APK" qualifies. While isAnalyzing is
    // true the entry is left out of every row's menu, so a new analysis cannot be started from
    // here until that flag is cleared.
    if (file.extension.lowercase() == "apk" && !isAnalyzing.value) {
        DropdownMenuItem(
            text = { Text("分析") },
            onClick = FileAnalyzeAction(
                context = context,
                scope = scope,
                showMenu = showMenu,
                isAnalyzing = isAnalyzing,
                file = file,
                analysisResult = analysisResult,
                showAnalysisDialog = showAnalysisDialog
            )
        )
    }
    // Delete gets only the file, context and menu state, so it does not touch the edit or analysis
    // states.
    DropdownMenuItem(
        text = { Text("删除") },
        onClick = FileDeleteAction(
            file = file,
            context = context,
            showMenu = showMenu
        )
    )
    // The move entry is built on FileRenameAction, which is handed the same three values as
    // delete.
    DropdownMenuItem(
        text = { Text("移动到...") },
        onClick = FileRenameAction(
            file = file,
            context = context,
            showMenu = showMenu
        )
    )
}
