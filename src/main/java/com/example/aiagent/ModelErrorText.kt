/*
 * Composable content that shows the model's stored error message, or a fixed connection-failure
 * text when that message is null.
 */
package com.example.aiagent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ModelErrorText(
    private val model: ModelConfig,
): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(model.errorMessage ?: "连接失败，请检查配置")
    }

}
