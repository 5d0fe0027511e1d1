package com.example.aiagent

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * setContent 的根：把 MainActivity 持有的状态交给 MainActivityOnCreateContent。
 */
@Composable
fun MainActivity.MainContent(
    workspaceInitialized: Boolean,
    isLoadingConfig: MutableState<Boolean>,
    workspace: MutableState<File?>,
    providers: MutableState<List<ProviderConfig>>,
    activeModelId: MutableState<String?>,
    workspacePath: MutableState<String>,
    context: Context,
    searchEngineName: MutableState<String>,
    searchBaseUrl: MutableState<String>
) {
    MainActivityOnCreateContent(
        activity = this,
        isLoading = isLoadingConfig,
        workspace = workspace,
        providers = providers,
        activeModelId = activeModelId,
        searchUrlState = searchBaseUrl,
        workspacePath = workspacePath,
        context = context,
        searchNameState = searchEngineName
    ).Content()
}

private val tabIcons = listOf(Icons.Default.Face, Icons.Default.List, Icons.Default.Build, Icons.Default.Settings)

/** 底部导航栏：每个标签一项，点击切换 selectedTab。 */
@Composable
fun TabBar(tabs: List<String>, selectedTab: MutableState<Int>) {
    NavigationBar {
        tabs.forEachIndexed { index, title ->
            NavigationBarItem(
                selected = selectedTab.value == index,
                onClick = { selectedTab.value = index },
                icon = { Icon(tabIcons[index], contentDescription = null) },
                label = { Text(title) }
            )
        }
    }
}
