package com.example.aiagent

import androidx.compose.runtime.MutableState
import java.io.File

/** 「上级」条目的点击：父目录成为当前目录。 */
internal class FileParentClickAction(
    private val parent: File,
    private val currentDir: MutableState<File>
) : Function0<Unit> {
    override operator fun invoke() {
        currentDir.value = parent
    }
}
