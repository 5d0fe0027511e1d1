package com.example.aiagent

import android.os.FileObserver
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * 工作区文件浏览：列出当前目录，查看、编辑、删除、重命名文件，分析 APK。
 */
@Composable
fun FileScreen(workspace: File, messages: MutableList<Message>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentDir = remember(workspace) { mutableStateOf(workspace) }
    val fileContent = remember { mutableStateOf("") }
    val showContentDialog = remember { mutableStateOf(false) }
    val editText = remember { mutableStateOf("") }
    val editingFile = remember { mutableStateOf<File?>(null) }
    val showEditDialog = remember { mutableStateOf(false) }
    val isAnalyzing = remember { mutableStateOf(false) }
    val analysisResult = remember { mutableStateOf<String?>(null) }
    val showAnalysisDialog = remember { mutableStateOf(false) }

    // 目录内容变化（删除、重命名、保存）时重新列出
    val changes = remember { mutableIntStateOf(0) }
    val dir = currentDir.value
    DisposableEffect(dir) {
        @Suppress("DEPRECATION")
        val observer = object : FileObserver(dir.path, CREATE or DELETE or MOVED_FROM or MOVED_TO or MODIFY) {
            override fun onEvent(event: Int, path: String?) { changes.intValue++ }
        }
        observer.startWatching()
        onDispose { observer.stopWatching() }
    }
    val files = remember(dir, changes.intValue) { FileManager.listFiles(dir) }

    Column(Modifier.fillMaxSize()) {
        Text(dir.absolutePath, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(8.dp))
        if (isAnalyzing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.fillMaxSize()) {
            FileManager.getParent(dir)?.let { parent ->
                item { with(FileParentItem(parent, currentDir)) { Content() } }
            }
            items(
                count = files.size,
                key = FileScreenItemsKey({ it.absolutePath }, files),
                contentType = FileScreenItemsContentType(FileScreenItemsNullKey, files)
            ) { index ->
                FileScreenItem(
                    files, index, scope, currentDir, context, fileContent, showContentDialog,
                    editText, editingFile, showEditDialog, isAnalyzing, analysisResult, showAnalysisDialog
                )
            }
        }
    }

    if (showContentDialog.value) {
        AlertDialog(
            onDismissRequest = FileScreenDismissContentDialog(showContentDialog),
            text = { Text(fileContent.value, Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) },
            confirmButton = {
                TextButton(onClick = FileScreenEditContent(showContentDialog, fileContent, editText)) { Text("编辑") }
            },
            dismissButton = { TextButton(onClick = FileScreenDismissContentDialog(showContentDialog)) { Text("关闭") } }
        )
    }

    if (showEditDialog.value) {
        AlertDialog(
            onDismissRequest = DismissEditDialogAction(showEditDialog),
            title = { Text(editingFile.value?.name ?: "") },
            text = {
                OutlinedTextField(
                    value = editText.value,
                    onValueChange = EditTextChangeAction(editText),
                    modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp)
                )
            },
            confirmButton = {
                TextButton(onClick = FileSaveAction(editingFile, context, editText, showEditDialog)) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = DismissEditDialogAction(showEditDialog)) { Text("取消") } }
        )
    }

    if (showAnalysisDialog.value) {
        AlertDialog(
            onDismissRequest = FileScreenDismissAnalysisDialog(showAnalysisDialog),
            text = {
                Text(analysisResult.value ?: "", Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()))
            },
            confirmButton = {
                TextButton(onClick = FileScreenSendAnalysisToAi(messages, context, analysisResult, showAnalysisDialog)) {
                    Text("发送给 AI")
                }
            },
            dismissButton = { TextButton(onClick = FileScreenDismissAnalysisDialog(showAnalysisDialog)) { Text("关闭") } }
        )
    }
}
