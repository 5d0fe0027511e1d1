package com.example.aiagent

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * AI 对话：选择模型、收发消息、搜索、管理记录。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    providers: List<ProviderConfig>,
    activeModelId: String?,
    searchUrl: String,
    messages: MutableList<Message>,
    onModelChange: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val input = remember { mutableStateOf("") }
    val modelMenuExpanded = remember { mutableStateOf(false) }
    val showManageDialog = remember { mutableStateOf(false) }
    val isSending = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // 输入框中的文本；为空时提示并返回 null
    fun typedText(): String? = input.value.trim().ifEmpty {
        Toast.makeText(context, "请输入内容", Toast.LENGTH_SHORT).show()
        null
    }

    // 所有服务商的模型，连同其服务商
    val models = providers.flatMap { p -> p.models.map { m -> p to m } }
    val active = models.find { it.second.id == activeModelId }

    // 新消息时滚到底部；列表以用户消息结尾（输入或文件页发来的分析）时，由当前模型回答
    LaunchedEffect(messages.size, active) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
        val last = messages.lastOrNull()
        if (last?.role != "user" || active == null) return@LaunchedEffect
        val (provider, model) = active
        isSending.value = true
        try {
            val reply = AiService.chat(provider.baseUrl, provider.apiKey, model.name, messages.toList())
            messages.add(Message("assistant", reply))
        } catch (e: Exception) {
            Toast.makeText(context, "❌ 请求失败: ${e.message}", Toast.LENGTH_LONG).show()
        } finally {
            isSending.value = false
        }
    }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        ExposedDropdownMenuBox(
            expanded = modelMenuExpanded.value,
            onExpandedChange = { modelMenuExpanded.value = it }
        ) {
            OutlinedTextField(
                value = active?.let { "${it.first.name} / ${it.second.name}" } ?: "未选择模型",
                onValueChange = {},
                readOnly = true,
                label = { Text("模型") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = modelMenuExpanded.value) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )
            ExposedDropdownMenu(
                expanded = modelMenuExpanded.value,
                onDismissRequest = { modelMenuExpanded.value = false }
            ) {
                models.forEach { (p, m) ->
                    DropdownMenuItem(
                        text = { Text("${p.name} / ${m.name}") },
                        onClick = {
                            onModelChange(m.id)
                            modelMenuExpanded.value = false
                        }
                    )
                }
            }
        }

        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp), state = listState) {
            items(messages) { msg ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(msg.role, style = MaterialTheme.typography.labelSmall)
                    Text(msg.content)
                }
            }
        }
        if (isSending.value) LinearProgressIndicator(Modifier.fillMaxWidth())

        OutlinedTextField(
            value = input.value,
            onValueChange = { input.value = it },
            label = { Text("输入消息") },
            modifier = Modifier.fillMaxWidth()
        )
        Row {
            Button(onClick = {
                val text = typedText() ?: return@Button
                if (active == null) {
                    Toast.makeText(context, "请先选择模型", Toast.LENGTH_SHORT).show()
                } else {
                    messages.add(Message("user", text))
                    input.value = ""
                }
            }) { Text("发送") }
            TextButton(onClick = {
                val text = typedText() ?: return@TextButton
                scope.launch { messages.add(Message("assistant", SearchService.search(text, searchUrl))) }
            }) { Text("搜索") }
            TextButton(onClick = { showManageDialog.value = true }) { Text("管理") }
        }
    }

    if (showManageDialog.value) {
        AlertDialog(
            onDismissRequest = { showManageDialog.value = false },
            title = { Text("管理对话记录（${messages.size} 条）") },
            text = {
                Column {
                    TextButton(onClick = ChatClearAllAction(messages, context, showManageDialog)) { Text("清空") }
                    TextButton(onClick = ChatTrimMessagesAction(messages, context, showManageDialog), content = DeleteFirst50Label)
                }
            },
            confirmButton = { TextButton(onClick = { showManageDialog.value = false }, content = CloseLabel) }
        )
    }
}
