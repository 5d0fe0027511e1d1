package com.example.aiagent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 「删除前 50 条」按钮文案。
 */
val DeleteFirst50Label: @Composable RowScope.() -> Unit = { Text("删除前 50 条") }
