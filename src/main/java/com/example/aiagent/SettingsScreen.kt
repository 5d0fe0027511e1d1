package com.example.aiagent

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val providerPresets = listOf(
    ProviderPreset("OpenAI", "https://api.openai.com/v1", "gpt-4o-mini"),
    ProviderPreset("DeepSeek", "https://api.deepseek.com/v1", "deepseek-chat"),
    ProviderPreset("通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-plus")
)

// SearchService 认识的搜索引擎
private val searchPresets = mapOf(
    "夸克" to "https://quark.sm.cn/s?q=",
    "百度" to "https://www.baidu.com/s?wd="
)

/**
 * 设置：服务商与模型、工作区、搜索引擎、备份。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    providers: List<ProviderConfig>,
    onProvidersChange: (List<ProviderConfig>) -> Unit,
    activeModelId: String?,
    onActiveModelChange: (String) -> Unit,
    workspacePath: String,
    onWorkspacePathChange: (String) -> Unit,
    onGrantPermission: () -> Unit,
    onRestoreBackup: () -> Unit,
    onResetProviders: () -> Unit,
    searchName: String,
    searchUrl: String,
    onSearchChange: (String, String) -> Unit,
    onBack: () -> Unit
) {
    val activity = LocalContext.current as MainActivity
    val presetMenu = remember { mutableStateOf(false) }
    val tempPath = remember(workspacePath) { mutableStateOf(workspacePath) }
    val selectedSearch = remember(searchName) { mutableStateOf(searchName) }
    val tempSearchName = remember(searchName) { mutableStateOf(searchName) }
    val tempSearchUrl = remember(searchUrl) { mutableStateOf(searchUrl) }
    val searchExpanded = remember { mutableStateOf(false) }

    // 替换一个服务商（新对象），保存并触发界面刷新
    val replaceProvider: (ProviderConfig) -> Unit = { p ->
        onProvidersChange(providers.map { if (it.id == p.id) p else it })
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
        Text("模型服务商", style = MaterialTheme.typography.titleMedium)
        providers.forEach { p -> ProviderCard(p, activeModelId, onActiveModelChange, replaceProvider) }
        Row {
            Box {
                OutlinedButton(onClick = { presetMenu.value = true }) { Text("添加服务商") }
                DropdownMenu(expanded = presetMenu.value, onDismissRequest = { presetMenu.value = false }) {
                    providerPresets.forEach { preset ->
                        DropdownMenuItem(text = { Text(preset.name) }, onClick = {
                            presetMenu.value = false
                            onProvidersChange(providers + ProviderConfig(
                                name = preset.name,
                                baseUrl = preset.baseUrl,
                                models = mutableListOf(ModelConfig(name = preset.defaultModel))
                            ))
                        })
                    }
                }
            }
            TextButton(onClick = onResetProviders) { Text("重置") }
            TextButton(onClick = onRestoreBackup) { Text("恢复备份") }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))

        Text("工作区", style = MaterialTheme.typography.titleMedium)
        LabeledField(tempPath, "工作区路径")
        Row {
            TextButton(onClick = { onWorkspacePathChange(tempPath.value) }) { Text("保存路径") }
            TextButton(onClick = {
                activity.directoryPickerLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
            }) { Text("选择目录") }
            TextButton(onClick = onGrantPermission) { Text("授予权限") }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))

        Text("搜索引擎", style = MaterialTheme.typography.titleMedium)
        ExposedDropdownMenuBox(expanded = searchExpanded.value, onExpandedChange = { searchExpanded.value = it }) {
            OutlinedTextField(
                value = selectedSearch.value,
                onValueChange = {},
                readOnly = true,
                label = { Text("预设") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = searchExpanded.value) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )
            ExposedDropdownMenu(expanded = searchExpanded.value, onDismissRequest = { searchExpanded.value = false }) {
                SearchPresetMenuItems(searchPresets, selectedSearch, tempSearchUrl, tempSearchName, searchExpanded)
            }
        }
        LabeledField(tempSearchName, "搜索引擎名称")
        LabeledField(tempSearchUrl, "搜索 URL")
        TextButton(onClick = { onSearchChange(tempSearchName.value, tempSearchUrl.value) }) { Text("保存搜索引擎") }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        TextButton(onClick = onBack) { Text("返回") }
    }
}

/** 一个服务商：名称、Base URL、Key 与其模型。 */
@Composable
private fun ProviderCard(
    provider: ProviderConfig,
    activeModelId: String?,
    onActiveModelChange: (String) -> Unit,
    replaceProvider: (ProviderConfig) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember(provider.id, provider.name) { mutableStateOf(provider.name) }
    val baseUrl = remember(provider.id, provider.baseUrl) { mutableStateOf(provider.baseUrl) }
    val apiKey = remember(provider.id, provider.apiKey) { mutableStateOf(provider.apiKey) }

    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(8.dp)) {
            LabeledField(name, "名称")
            LabeledField(baseUrl, "Base URL")
            LabeledField(apiKey, "API Key")
            Row {
                TextButton(onClick = {
                    replaceProvider(provider.copy(name = name.value, baseUrl = baseUrl.value, apiKey = apiKey.value))
                }) { Text("保存服务商") }
                TextButton(onClick = {
                    // 在副本上刷新，再以新对象保存（原对象不变，界面随之刷新）
                    val copy = provider.copy(models = provider.models.toMutableList())
                    scope.launch {
                        RefreshModelsAction(copy, context).run()
                        replaceProvider(copy)
                    }
                }) { Text("刷新") }
            }
            provider.models.forEach { m ->
                ModelRow(provider, m, m.id == activeModelId, onActiveModelChange,
                    onUpdate = { updated ->
                        replaceProvider(provider.copy(models = provider.models.map { if (it.id == updated.id) updated else it }.toMutableList()))
                    },
                    onDelete = { replaceProvider(provider.copy(models = (provider.models - m).toMutableList())) }
                )
            }
        }
    }
}

@Composable
private fun LabeledField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/** 一个模型：选为当前、改名保存、测试连通性、确认后删除。 */
@Composable
private fun ModelRow(
    provider: ProviderConfig,
    model: ModelConfig,
    isActive: Boolean,
    onActiveModelChange: (String) -> Unit,
    onUpdate: (ModelConfig) -> Unit,
    onDelete: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val modelName = remember(model.id, model.name) { mutableStateOf(model.name) }
    val isTesting = remember(model.id) { mutableStateOf(false) }
    val showDeleteConfirm = remember(model.id) { mutableStateOf(false) }
    // 动作改动的是副本，onUpdate 以新对象替换，界面随之刷新
    val copy = model.copy()

    Column(Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = isActive, onClick = { onActiveModelChange(model.id) })
            OutlinedTextField(
                value = modelName.value,
                onValueChange = ModelNameChangeAction(modelName),
                label = { Text("模型") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = ShowDeleteConfirmAction(showDeleteConfirm)) {
                Icon(Icons.Default.Delete, contentDescription = "删除模型")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = ModelSaveAction(copy, onUpdate, context, modelName)) { Text("保存") }
            Button(onClick = ModelTestAction(scope, isTesting, provider, copy, context, onUpdate, modelName)) {
                ModelTestButtonContent(isTesting)(this)
            }
            when (model.connectivityStatus) {
                ConnectivityStatus.SUCCESS -> Text("✅ 可用", Modifier.padding(start = 8.dp), color = Color(0xFF2E7D32))
                ConnectivityStatus.FAILED -> Box(Modifier.padding(start = 8.dp)) { ModelErrorText(model)() }
                ConnectivityStatus.UNKNOWN -> Unit
            }
        }
    }

    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissDeleteConfirmAction(showDeleteConfirm),
            title = { Text("删除模型") },
            text = { Text("确定删除 ${model.name}？") },
            confirmButton = {
                TextButton(onClick = DeleteConfirmAction(onDelete, showDeleteConfirm)) { DeleteLabel() }
            },
            dismissButton = { TextButton(onClick = DismissDeleteConfirmAction(showDeleteConfirm)) { Text("取消") } }
        )
    }
}
