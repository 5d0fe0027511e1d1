/*
 * Function object that records a chosen model id in Compose state and persists it.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ActiveModelIdChangedHandler(
    private val activity: MainActivity,
    private val activeModelIdState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(id: String) {
        activeModelIdState.value = id
        // The save runs in a coroutine, so the UI sees the new id before the write finishes.
        activity.lifecycleScope.launch { activity.dataStoreManager.saveActiveModelId(id) }
    }
}
