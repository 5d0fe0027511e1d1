package com.example.aiagent

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val workspace: androidx.compose.runtime.MutableState<java.io.File?>,
    private val providers: androidx.compose.runtime.MutableState<List<ProviderConfig>>,
    private val activeModelId: androidx.compose.runtime.MutableState<String?>,
    private val searchUrlState: androidx.compose.runtime.MutableState<String>,
    private val workspacePath: androidx.compose.runtime.MutableState<String>,
    private val context: android.content.Context,
    private val searchNameState: androidx.compose.runtime.MutableState<String>
) {

    @Composable
    fun Content() {
        // Index into tabs, starting at 0 for the first entry; remember keeps it across
        // recompositions but not across activity recreation.
        val selectedTab = remember { androidx.compose.runtime.mutableStateOf(0) }
        val tabs = listOf("AI对话", "工作区", "终端", "设置")
        // This log list belongs to the composition, so a fresh empty list replaces it whenever
        // Content re-enters composition or the activity is recreated.
        val logLines = remember { androidx.compose.runtime.mutableStateListOf<Message>() }

        Scaffold(
            bottomBar = {
                onCreateTabs(tabs, selectedTab)
            },
            content = { innerPadding ->
                onCreateBody(logLines,activity,isLoading,workspace,selectedTab,providers,activeModelId,searchUrlState,workspacePath,context, searchNameState, innerPadding)
            }
        )
    }
}
