package com.example.aiagent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 红色「删除」文案。
 */
val DeleteLabel: @Composable () -> Unit = { Text("删除", color = Color.Red) }
