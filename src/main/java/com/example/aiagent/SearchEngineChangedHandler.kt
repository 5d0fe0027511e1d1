/*
 * Applies a new search engine name and URL to the activity's fields, its Compose state and
 * persisted storage.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SearchEngineChangedHandler(
    private val activity: MainActivity,
    private val searchNameState: MutableState<String>,
    private val searchUrlState: MutableState<String>
) : (String, String) -> Unit {
    override fun invoke(newName: String, newUrl: String) {
        // The activity fields and both states are set synchronously; only the save is
        // asynchronous.
        activity.searchEngineName = newName
        activity.searchBaseUrl = newUrl
        searchNameState.value = newName
        searchUrlState.value = newUrl
        activity.lifecycleScope.launch { activity.dataStoreManager.saveSearchEngine(newName, newUrl) }
    }
}
