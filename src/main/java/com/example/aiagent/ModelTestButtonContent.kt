/*
 * Button content that shows a small white spinner while the testing flag is set and a short label
 * otherwise. Because the flag is read inside the composable, the button recomposes when a test
 * starts or ends.
 */
package com.example.aiagent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ModelTestButtonContent(
    private val isTestingState: MutableState<Boolean>
): @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        if (isTestingState.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text("测试", fontSize = 12.sp)
        }
    }

}
