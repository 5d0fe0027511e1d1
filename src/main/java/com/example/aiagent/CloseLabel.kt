package com.example.aiagent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 「关闭」按钮文案。
 */
val CloseLabel: @Composable RowScope.() -> Unit = { Text("关闭") }
