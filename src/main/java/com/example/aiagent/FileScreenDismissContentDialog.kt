/*
 * Cancel handler for the content dialog; it only clears the shared visibility flag and leaves the
 * loaded text alone.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

/**
 * 文件内容文本框关闭对话框（取消按钮）
 */
internal class FileScreenDismissContentDialog(
    private val showContentDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // 关闭对话框
        showContentDialog.value = false
    }
}
