/*
 * Click handler that hides the analysis dialog by setting its shared visibility state to false.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

/**
 * 关闭分析结果对话框按钮
 */
internal class FileScreenDismissAnalysisDialog(
    private val showAnalysisDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAnalysisDialog.value = false // 关闭对话框
    }
}
