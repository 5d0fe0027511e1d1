/*
 * Builds a search link for a query without fetching any results. On the IO dispatcher, the query
 * is URL-encoded, placed into a Quark, Baidu or custom URL, and returned as display text.
 */
package com.example.aiagent

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SearchService {

    suspend fun search(query: String, searchBaseUrl: String): String = withContext(Dispatchers.IO) {
        try {
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            val url = when {
                searchBaseUrl.contains("quark") -> "https://quark.sm.cn/s?q=$encodedQuery&by=submit&snum=3"
                searchBaseUrl.contains("baidu") -> "https://www.baidu.com/s?wd=$encodedQuery"
                // A custom base gets the encoded query appended as is, so a base ending in "q="
                // with query "a b" gives "q=a+b".
                searchBaseUrl.isNotBlank() -> "$searchBaseUrl$encodedQuery"
                else -> return@withContext "⚠️ 请先在设置中配置搜索引擎"
            }

            return@withContext "🔍 搜索链接：\n$url"
        } catch (e: Exception) {
            return@withContext "搜索异常"
        }
    }
}
