/*
 * Adapts a per-file content-type function to index lookup via items[index]; an out-of-range index
 * throws.
 */
package com.example.aiagent

import java.io.File

/**
 * contentType 实现
 */
class FileScreenItemsContentType(
    private val contentType: (file: File) -> Any?,
    private val items: List<File>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
