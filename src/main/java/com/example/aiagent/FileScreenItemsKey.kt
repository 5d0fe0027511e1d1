/*
 * Maps a list index to the non-null key of the file at that position.
 */
package com.example.aiagent

import java.io.File

class FileScreenItemsKey(
    private val key: (file: File) -> Any,
    private val items: List<File>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
