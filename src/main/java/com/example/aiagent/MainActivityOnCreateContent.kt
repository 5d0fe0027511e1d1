/*
 * Builds the main screen's Compose UI: a Scaffold with a tab bar at the bottom and the selected
 * tab's content above it. State objects supplied by the caller are held as fields and passed
 * unchanged to TabBody, along with a tab index and message list remembered here and the Scaffold's
 * inner padding.
 */
package com.example.aiagent

import android.content.Context
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.io.File

class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val isLoading: MutableState<Boolean>,
    private val workspace: MutableState<File?>,
    private val providers: MutableState<List<ProviderConfig>>,
    private val activeModelId: MutableState<String?>,
    private val searchUrlState: MutableState<String>,
    private val workspacePath: MutableState<String>,
    private val context: Context,
    private val searchNameState: MutableState<String>
) {

    @Composable
    fun Content() {
        // Starts at 0, the first tab. TabBar and TabBody receive this same state object, so both
        // read one shared tab index.
        val selectedTab = remember { mutableStateOf(0) }
        // Rebuilt on each recomposition. The order of the labels fixes which index each tab has.
        val tabs = listOf("AI对话", "工作区", "终端", "设置")
        // This message list belongs to the composition, so a fresh empty list replaces it whenever
        // Content re-enters composition or the activity is recreated.
        val messages = remember { mutableStateListOf<Message>() }

        // Scaffold supplies innerPadding, which leaves room for the bottom bar, and TabBody
        // receives it as its last argument.
        Scaffold(
            bottomBar = {
                TabBar(tabs, selectedTab)
            },
            content = { innerPadding ->
                TabBody(messages,activity,isLoading,workspace,selectedTab,providers,activeModelId,searchUrlState,workspacePath,context, searchNameState, innerPadding)
            }
        )
    }
}
