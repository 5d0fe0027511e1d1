/*
 * Tests connectivity for one model in the given coroutine scope, using the provider's base URL and
 * key with the name currently in the edit state rather than the model's saved name. The result is
 * written to the model's status and error fields, shown in a toast and passed to the update
 * callback. The testing flag covers the whole run so the button can show progress.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ModelTestAction(
    private val scope: CoroutineScope,
    private val isTestingState: MutableState<Boolean>,
    private val provider: ProviderConfig,
    private val model: ModelConfig,
    private val context: Context,
    private val onUpdate: (ModelConfig) -> Unit,
    private val modelNameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the button switches to its spinner at once; the coroutine clears
        // it after the update callback.
        isTestingState.value = true
        scope.launch {
            val result = AiService.testConnection(provider.baseUrl, provider.apiKey, modelNameState.value)
            when (result) {
                is ConnectivityResult.Success -> {
                    model.connectivityStatus = ConnectivityStatus.SUCCESS
                    // Clears any message left by an earlier failed test, so the error text shows
                    // no stale reason.
                    model.errorMessage = null
                    Toast.makeText(context, "✅ 连接成功", Toast.LENGTH_SHORT).show()
                }
                is ConnectivityResult.Failure -> {
                    model.connectivityStatus = ConnectivityStatus.FAILED
                    model.errorMessage = result.message
                    Toast.makeText(context, "❌ 连接失败: ${result.message}", Toast.LENGTH_LONG).show()
                }
            }
            // Called for every result.
            onUpdate(model)
            isTestingState.value = false
        }
    }

}
