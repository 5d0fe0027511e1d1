/*
 * Renders the app's main content area inside a scaffold's padding, choosing what to show from
 * state holders owned by the activity. A private class that implements a composable function type
 * keeps those holders and reads their values in invoke, so recomposition follows any change to
 * them. It shows a spinner while loading, a permission prompt while no workspace exists, and
 * otherwise one of four screens picked by the selected tab index. Change handlers receive both the
 * activity and the relevant state, so they can persist a change and update the UI. TabBody builds
 * the class and calls it with the padding.
 */
package com.example.aiagent

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

/**
 * The class holds MutableState objects rather than plain values, so each read of .value inside
 * invoke subscribes the current composition to later writes made by handlers or the activity.
 */
private class MainActivityContent(
    private val messages: SnapshotStateList<Message>,
    private val activity: MainActivity,
    private val isLoadingState: MutableState<Boolean>,
    private val workspaceState: MutableState<File?>,
    private val selectedTabState: MutableState<Int>,
    private val providersState: MutableState<List<ProviderConfig>>,
    private val activeModelIdState: MutableState<String?>,
    private val searchUrlState: MutableState<String>,
    private val workspacePathState: MutableState<String>,
    private val context: Context,
    private val searchNameState: MutableState<String>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The padding goes on the outermost box, so the spinner, the prompt and every tab all sit
        // inside the scaffold's insets.
        Box(Modifier.padding(padding)) {
            if (isLoadingState.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // The workspace is read once into a local because a MutableState property cannot
                // be smart cast; the local lets FileScreen below receive a non-null File.
                val workspace = workspaceState.value
                if (workspace == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Icon(
                                Icons.Default.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(64.dp),
                                tint = Color(0xFFFF9800)
                            )
                            Spacer(Modifier.height(16.dp))
                            Text(
                                "⚠️ 需要存储权限才能使用工作区",
                                style = MaterialTheme.typography.titleMedium
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "请授予「所有文件访问权限」以访问外部目录",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(Modifier.height(16.dp))
                            // The button only asks the activity to check and request permission.
                            // The prompt stays on screen until something sets workspaceState to a
                            // non-null file.
                            Button(onClick = { activity.checkAndRequestPermissions() }) {
                                Text("授予权限")
                            }
                        }
                    }
                } else {
                    // Only indices 0 to 3 map to screens. Any other value matches no branch, so
                    // the padded box stays empty.
                    when (selectedTabState.value) {
                        // The screen receives current values rather than state holders. Its only
                        // write path is the handler, which updates activeModelIdState and so
                        // triggers recomposition.
                        0 -> ChatScreen(
                            providers = providersState.value,
                            activeModelId = activeModelIdState.value,
                            searchUrl = searchUrlState.value,
                            messages = messages,
                            onModelChange = ActiveModelIdChangedHandler(activity, activeModelIdState)
                        )
                        // FileScreen gets the same SnapshotStateList instance as ChatScreen, so
                        // both tabs work on one message list.
                        1 -> FileScreen(workspace, messages)
                        // The terminal tab receives only the activity's data store manager and
                        // none of the state holders.
                        2 -> TerminalScreen(activity.dataStoreManager)
                        // Settings builds the same ActiveModelIdChangedHandler over the same state
                        // as the chat tab, so a model chosen in either tab shows in both.
                        3 -> SettingsScreen(
                            providers = providersState.value,
                            onProvidersChange = ProvidersChangedHandler(activity, providersState),
                            activeModelId = activeModelIdState.value,
                            onActiveModelChange = ActiveModelIdChangedHandler(activity, activeModelIdState),
                            workspacePath = workspacePathState.value,
                            // The handler saves the path and rebuilds the workspace from it; a
                            // null result brings the permission prompt back.
                            onWorkspacePathChange = WorkspacePathChangedHandler(activity, workspacePathState, context, workspaceState),
                            onGrantPermission = { activity.checkAndRequestPermissions() },
                            onRestoreBackup = {
                                activity.lifecycleScope.launch { restoreBackup(activity, providersState) }
                            },
                            onResetProviders = {
                                activity.lifecycleScope.launch {
                                    // A reset drops every stored provider and leaves the single
                                    // default OpenAI entry with an empty key and no models.
                                    // activeModelIdState is not touched, so it can still name a
                                    // model that no longer exists.
                                    val defaultConfig = defaultProviders()
                                    // The providers are saved before the state is assigned, so the
                                    // UI changes only after saveProviders returns. If the save
                                    // throws, the coroutine ends and providersState keeps the old
                                    // list.
                                    activity.dataStoreManager.saveProviders(defaultConfig)
                                    providersState.value = defaultConfig
                                }
                            },
                            searchName = searchNameState.value,
                            searchUrl = searchUrlState.value,
                            onSearchChange = SearchEngineChangedHandler(activity, searchNameState, searchUrlState),
                            onBack = { activity.onBackPressedDispatcher.onBackPressed() }
                        )
                    }
                }
            }
        }
    }
}

/** Scaffold 的内容区：用 innerPadding 渲染 MainActivityContent。 */
@Composable
fun TabBody(
    messages: SnapshotStateList<Message>,
    activity: MainActivity,
    isLoadingState: MutableState<Boolean>,
    workspaceState: MutableState<File?>,
    selectedTabState: MutableState<Int>,
    providersState: MutableState<List<ProviderConfig>>,
    activeModelIdState: MutableState<String?>,
    searchUrlState: MutableState<String>,
    workspacePathState: MutableState<String>,
    context: Context,
    searchNameState: MutableState<String>,
    padding: PaddingValues
) {
    // A new instance is built on every recomposition of TabBody. It only stores references to the
    // holders, then is invoked at once with the padding.
    MainActivityContent(
        messages, activity, isLoadingState, workspaceState, selectedTabState, providersState,
        activeModelIdState, searchUrlState, workspacePathState, context, searchNameState
    )(padding)
}
