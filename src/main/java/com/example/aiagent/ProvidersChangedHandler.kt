/*
 * Function object that replaces the provider list in Compose state and persists the new list.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ProvidersChangedHandler(
    private val activity: MainActivity,
    private val providersState: MutableState<List<ProviderConfig>>
) : (List<ProviderConfig>) -> Unit {
    override fun invoke(newProviders: List<ProviderConfig>) {
        providersState.value = newProviders
        // Launched in the activity's lifecycle scope, so the state changes before the save
        // completes.
        activity.lifecycleScope.launch { activity.dataStoreManager.saveProviders(newProviders) }
    }
}
