/*
 * Renders one row of a lazy file list. A tap goes to FileScreenOpenItem with the shared directory
 * and content-dialog states, while a long press sets a per-row showMenu flag that expands a
 * dropdown anchored under the row. showMenu is created with remember, so each row keeps its own
 * flag across recompositions, while every other state is owned by the caller and shared by all
 * rows. Directories show a folder icon and an empty size; files show their length in bytes, for
 * example a 1024-byte file reads "1024B".
 */
package com.example.aiagent

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * LazyColumn 的 items 内容 item 函数
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyItemScope.FileScreenItem(
    items: List<File>,
    index: Int,
    scope: CoroutineScope,
    currentDir: MutableState<File>,
    context: Context,
    fileContent: MutableState<String>,
    showContentDialog: MutableState<Boolean>,
    editText: MutableState<String>,
    editingFile: MutableState<File?>,
    showEditDialog: MutableState<Boolean>,
    isAnalyzing: MutableState<Boolean>,
    analysisResult: MutableState<String?>,
    showAnalysisDialog: MutableState<Boolean>
) {
    // 获取文件对象
    val file = items[index]

    // 记录当前项菜单是否展开
    val showMenu = remember { mutableStateOf(false) }

    // 当前项内容布局
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = FileScreenOpenItem(
                    file = file,
                    scope = scope,
                    currentDir = currentDir,
                    context = context,
                    fileContent = fileContent,
                    showContentDialog = showContentDialog
                ),
                onLongClick = FileMenuOpenAction(showMenu)
            )
            .padding(8.dp),
        // 文件名和大小分别靠左右两端
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // 显示文件名称
        // 文件夹显示📁，文件显示📄
        Text(text = (if (file.isDirectory) "📁" else "📄") + " " + file.name)
        // 非文件夹才显示大小，字体颜色设置为灰色
        Text(text = if (file.isDirectory) "" else "${file.length()}B", color = Color.Gray)
    }

    // 长按当前项后打开选项菜单（选项跟随在当前项下方）
    // Dismissing the menu only resets this item's showMenu. Editing and analysis state are left as
    // they are.
    DropdownMenu(
        // 菜单是否展开
        expanded = showMenu.value,
        // 状态变更回调
        onDismissRequest = FileMenuCloseAction(showMenu)
    ) {
        // The shared states are passed through unchanged, so an action chosen in one row's menu
        // updates screen-level edit and analysis state that every row reads, such as the
        // isAnalyzing flag that hides Analyze in all menus. Passing showMenu down gives each
        // action a way to close this row's menu.
        FileScreenDropdownMenuContent(
            file = file,
            scope = scope,
            editText = editText,
            editingFile = editingFile,
            showEditDialog = showEditDialog,
            showMenu = showMenu,
            isAnalyzing = isAnalyzing,
            context = context,
            analysisResult = analysisResult,
            showAnalysisDialog = showAnalysisDialog
        )
    }
}
