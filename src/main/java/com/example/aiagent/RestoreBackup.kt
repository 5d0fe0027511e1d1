/*
 * Restores providers from a backup and, on success, loads them into Compose state, showing a toast
 * in either case.
 */
package com.example.aiagent

import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun restoreBackup(
    activity: MainActivity,
    providersState: MutableState<List<ProviderConfig>>
) {
    val restored = activity.dataStoreManager.restoreProviders()
    if (!restored) {
        Toast.makeText(activity, "❌ 没有可用的备份", Toast.LENGTH_SHORT).show()
    } else {
        // The state is refreshed from a new load, because restoreProviders only reports success or
        // failure.
        val providers = activity.dataStoreManager.loadProviders()
        providersState.value = providers
        Toast.makeText(activity, "✅ 备份已恢复", Toast.LENGTH_SHORT).show()
    }
}
