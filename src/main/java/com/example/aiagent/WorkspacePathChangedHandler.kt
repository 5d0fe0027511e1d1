/*
 * Handles a workspace path change by storing the path in state, persisting it, and then building
 * the workspace directory from that path.
 */
package com.example.aiagent

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

class WorkspacePathChangedHandler(
    private val activity: MainActivity,
    private val workspacePathState: MutableState<String>,
    private val context: Context,
    private val workspaceState: MutableState<File?>
) : (String) -> Unit {
    override fun invoke(newPath: String) {
        workspacePathState.value = newPath
        // The save and the initialization run in this order in one coroutine, so workspaceState
        // keeps the old File until both finish.
        activity.lifecycleScope.launch {
            activity.dataStoreManager.saveWorkspacePath(newPath)
            val workspace = FileManager.initializeWorkspace(context, newPath)
            workspaceState.value = workspace
        }
    }
}
