/*
 * Hides the file menu, marks analysis as running and shows a wait toast, then launches a coroutine
 * in the given scope that runs ApkAnalyzer on the file and opens the result dialog.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FileAnalyzeAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val showMenu: MutableState<Boolean>,
    private val isAnalyzing: MutableState<Boolean>,
    private val file: File,
    private val analysisResult: MutableState<String?>,
    private val showAnalysisDialog: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        showMenu.value = false
        isAnalyzing.value = true
        Toast.makeText(context, "正在分析，请稍候...", Toast.LENGTH_SHORT).show()
        // invoke returns at once without waiting for the analysis.
        scope.launch {
            val result = ApkAnalyzer.analyze(file, context)
            analysisResult.value = result
            // isAnalyzing is cleared only after the result is stored and the dialog flag is set.
            showAnalysisDialog.value = true
            isAnalyzing.value = false
        }
    }
}
