package com.example.aiagent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 终端：运行 shell 命令并显示输出，命令历史（最新在后）保存在 DataStore。
 */
@Composable
fun TerminalScreen(dataStoreManager: DataStoreManager) {
    val scope = rememberCoroutineScope()
    val command = remember { mutableStateOf("") }
    val output = remember { mutableStateOf("") }
    val history = remember { mutableStateListOf<String>() }

    LaunchedEffect(Unit) { history.addAll(dataStoreManager.loadCommandHistory()) }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = command.value,
                onValueChange = { command.value = it },
                label = { Text("命令") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Button(onClick = {
                val cmd = command.value.trim()
                if (cmd.isNotEmpty()) {
                    history.add(cmd)
                    command.value = ""
                    scope.launch {
                        dataStoreManager.saveCommandHistory(history.toList())
                        withContext(Dispatchers.IO) { runTerminalCommand(cmd, output) }
                    }
                }
            }, modifier = Modifier.padding(start = 8.dp)) { Text("运行") }
        }
        Text(
            output.value,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp).verticalScroll(rememberScrollState())
        )
        Text("历史命令", style = MaterialTheme.typography.titleSmall)
        // 最新的命令排在最前，点击放回输入框
        LazyColumn(Modifier.fillMaxWidth().height(120.dp)) {
            items(history.reversed()) { cmd ->
                Text(cmd, Modifier.fillMaxWidth().clickable { command.value = cmd }.padding(4.dp))
            }
        }
    }
}
