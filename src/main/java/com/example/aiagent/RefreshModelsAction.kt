/*
 * Suspending refresh that fetches the provider's model names, rebuilds its model list from them
 * and reports the outcome by toast. Exceptions from the fetch are caught and shown as a toast
 * instead of being thrown to the caller.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class RefreshModelsAction(
    private val provider: ProviderConfig,
    private val context: Context
) {
    suspend fun run() {
        try {
            val models = AiService.fetchModels(provider.baseUrl, provider.apiKey)
            // An empty result is treated as a failure and leaves the current list as it was.
            if (models.isNotEmpty()) {
                // For example, existing [a, b] with fetched [b, c] gives [b with its old config, c
                // with a new default], and a is dropped.
                val existing = provider.models.toMutableList()
                // Reuse existing configs for models that are still listed
                val newList = models.map { name ->
                    existing.find { it.name == name } ?: ModelConfig(name = name)
                }
                // The list is cleared and refilled in place rather than replaced, so anything
                // holding this same list sees the new contents.
                provider.models.clear()
                provider.models.addAll(newList)
                Toast.makeText(context, "刷新成功，共 ${newList.size} 个模型", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "刷新失败，请检查 Base URL 和 Key", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            val msg = when (e) {
                is SocketTimeoutException -> "连接超时，请检查网络"
                is UnknownHostException -> "无法解析域名，请检查 Base URL"
                else -> "刷新异常: ${e.message}"
            }
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

}
