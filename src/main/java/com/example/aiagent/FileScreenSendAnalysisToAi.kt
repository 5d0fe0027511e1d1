/*
 * Handles the send-to-AI button: it appends the current analysis text to the shared message list
 * as a user message with a fixed prompt prefix, hides the analysis dialog and shows a short toast.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * 发送分析结果给 AI 按钮
 */
internal class FileScreenSendAnalysisToAi(
    private val messages: MutableList<Message>,
    private val context: Context,
    private val analysisResult: MutableState<String?>,
    private val showAnalysisDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Requires analysisResult to hold text; if it is null the !! throws before any message is
     * added or the dialog closes.
     */
    override fun invoke() {
        // 发送分析结果给 AI 的一些处理
        val result = analysisResult.value!!
        messages.add(
            Message(
                "user",
                "请分析以下 APK 反编译信息，指出可能的关键类、加密逻辑或敏感函数：\n\n$result"
            )
        )
        // 关闭对话框
        showAnalysisDialog.value = false
        // 弹出提示
        Toast.makeText(context, "已发送给 AI 分析", Toast.LENGTH_SHORT).show()
    }
}
