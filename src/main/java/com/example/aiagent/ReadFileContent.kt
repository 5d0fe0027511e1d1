/*
 * Suspends while FileManager reads the file. It then stores the text and opens the content dialog,
 * or shows a toast with the exception message if the read throws.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun readFileContent(file: File, context: Context, fileContent: MutableState<String>, showContentDialog: MutableState<Boolean>) {
    try {
        fileContent.value = FileManager.readLargeFile(file)
        showContentDialog.value = true
    } catch (e: Exception) {
        Toast.makeText(context, "读取失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
