/*
 * Default key or content-type function that ignores its argument and always returns null.
 */
package com.example.aiagent

/**
 * items 的默认函数实现，始终返回 null
 */
object FileScreenItemsNullKey: (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
