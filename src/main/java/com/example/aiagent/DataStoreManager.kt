/*
 * Persists app settings in one Preferences DataStore, keeping the provider and model list as a
 * single JSON string and the active model, workspace path, search engine and command history under
 * plain string keys. Each save runs inside dataStore.edit, and each load takes the first snapshot
 * of dataStore.data, so callers get one value rather than a stream. saveProviders also mirrors the
 * provider list to a backup file in filesDir, and restoreProviders copies that file back into the
 * providers key. initializeDefaults seeds providers on first run, and clearCache removes the cache
 * directory and selected files.
 */
package com.example.aiagent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The property delegate creates one DataStore per process for the file named settings, and every
 * DataStoreManager instance shares it through context.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** 默认 Provider 列表：首次启动与「重置」共用 */
fun defaultProviders() = listOf(
    ProviderConfig(id = "openai", name = "OpenAI", baseUrl = "https://api.openai.com/v1", apiKey = "")
)

class DataStoreManager(private val context: Context) {
    private val dataStore: DataStore<Preferences> = context.dataStore

    // 保存 Providers 配置 (使用 Preferences DataStore 存储 JSON 字符串)
    suspend fun saveProviders(providers: List<ProviderConfig>) {
        // The JSON is built before edit starts. Its shape (id, name, baseUrl, apiKey and a models
        // array) must match what loadProviders and backupProviders use.
        val jsonArray = JSONArray()
        providers.forEach { p ->
            val obj = JSONObject().apply {
                put("id", p.id)
                put("name", p.name)
                put("baseUrl", p.baseUrl)
                put("apiKey", p.apiKey)
                val modelsArr = JSONArray().apply {
                    p.models.forEach { m ->
                        val mObj = JSONObject().apply {
                            put("id", m.id)
                            put("name", m.name)
                            // Status is stored by enum name, so if a ConnectivityStatus constant
                            // is renamed, saved entries load as UNKNOWN.
                            put("status", m.connectivityStatus.name)
                            put("error", m.errorMessage ?: "")
                        }
                        put(mObj)
                    }
                }
                put("models", modelsArr)
            }
            jsonArray.put(obj)
        }
        // If backupProviders throws, the edit aborts and the stored providers key keeps its
        // previous value.
        dataStore.edit { preferences ->
            // 写入备份 JSON（在 edit 内：连续保存按调用顺序写入，旧列表不会盖过新列表）
            backupProviders(providers)
            preferences[stringPreferencesKey("providers")] = jsonArray.toString()
        }
    }

    // 读取 Providers 配置
    suspend fun loadProviders(): List<ProviderConfig> {
        // A missing key reads as an empty array, so a fresh install loads an empty list, and
        // initializeDefaults treats that as the first-run signal.
        val jsonString = dataStore.data
            .map { preferences -> preferences[stringPreferencesKey("providers")] ?: "[]" }
            .first()

        val list = mutableListOf<ProviderConfig>()
        val jsonArray = JSONArray(jsonString)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            // getString and getJSONArray throw when a field is missing, so one malformed entry
            // fails the whole load instead of being skipped.
            val p = ProviderConfig(
                id = obj.getString("id"),
                name = obj.getString("name"),
                baseUrl = obj.getString("baseUrl"),
                apiKey = obj.getString("apiKey")
            )
            val modelsArr = obj.getJSONArray("models")
            for (j in 0 until modelsArr.length()) {
                val mObj = modelsArr.getJSONObject(j)
                // Any unrecognised or missing status name falls back to UNKNOWN instead of failing
                // the load.
                val status = try {
                    ConnectivityStatus.valueOf(mObj.getString("status"))
                } catch (_: Exception) {
                    ConnectivityStatus.UNKNOWN
                }
                // saveProviders writes a null message as an empty string, and optString returns
                // that stored empty string, so a null error comes back as empty text.
                val error = mObj.optString("error", null)
                p.models.add(ModelConfig(
                    id = mObj.getString("id"),
                    name = mObj.getString("name"),
                    connectivityStatus = status,
                    errorMessage = error
                ))
            }
            list.add(p)
        }
        return list
    }

    // === 数据保护：JSON 备份 + 恢复 ===

    private suspend fun backupProviders(providers: List<ProviderConfig>) {
        // Runs on the IO dispatcher and rewrites the whole file on each call, so the backup holds
        // the list from the most recent save.
        withContext(Dispatchers.IO) {
            val file = File(context.filesDir, "providers_backup.json")
            val arr = JSONArray()
            providers.forEach { p ->
                val obj = JSONObject().apply {
                    put("id", p.id)
                    put("name", p.name)
                    put("baseUrl", p.baseUrl)
                    put("apiKey", p.apiKey)
                    val ma = JSONArray().apply {
                        p.models.forEach { m ->
                            val mo = JSONObject().apply {
                                put("id", m.id)
                                put("name", m.name)
                                put("status", m.connectivityStatus.name)
                                put("error", m.errorMessage ?: "")
                            }
                            put(mo)
                        }
                    }
                    put("models", ma)
                }
                arr.put(obj)
            }
            file.writeText(arr.toString())
        }
    }

    // Copies the backup text into the providers key as it is, without parsing it. Returns false if
    // the file is absent or if reading or the edit throws, and true otherwise. The content is
    // first parsed by the next loadProviders call.
    suspend fun restoreProviders(): Boolean {
        return withContext(Dispatchers.IO) {
            val file = File(context.filesDir, "providers_backup.json")
            if (!file.exists()) return@withContext false
            try {
                val json = file.readText()
                dataStore.edit { prefs ->
                    prefs[stringPreferencesKey("providers")] = json
                }
                true
            } catch (_: Exception) { false }
        }
    }

    // 保存当前激活的模型 ID
    suspend fun saveActiveModelId(modelId: String) {
        dataStore.edit { preferences ->
            preferences[stringPreferencesKey("active_model_id")] = modelId
        }
    }

    // Returns null until a model has been saved.
    suspend fun loadActiveModelId(): String? {
        return dataStore.data
            .map { preferences -> preferences[stringPreferencesKey("active_model_id")] }
            .first()
    }

    // 保存和读取工作目录
    suspend fun saveWorkspacePath(path: String) {
        dataStore.edit { preferences ->
            preferences[stringPreferencesKey("workspace_path")] = path
        }
    }

    // The default path is only returned when the key is unset. It is never written back to the
    // store.
    suspend fun loadWorkspacePath(): String {
        return dataStore.data
            .map { preferences -> 
                preferences[stringPreferencesKey("workspace_path")] 
                    ?: "/storage/emulated/0/Download/Workspace/" // Default fallback
            }
            .first()
    }

    // 保存和读取搜索引擎配置
    suspend fun saveSearchEngine(name: String, baseUrl: String) {
        dataStore.edit { preferences ->
            preferences[stringPreferencesKey("search_engine_name")] = name
            preferences[stringPreferencesKey("search_base_url")] = baseUrl
        }
    }

    // Each value falls back on its own, so a stored name with no stored base URL is paired with
    // the default URL.
    suspend fun loadSearchEngine(): Pair<String, String> {
        return dataStore.data
            .map { preferences -> 
                val name = preferences[stringPreferencesKey("search_engine_name")] ?: "夸克"
                val baseUrl = preferences[stringPreferencesKey("search_base_url")] ?: "https://quark.sm.cn/s?q="
                Pair(name, baseUrl)
            }
            .first()
    }

    // 保存和读取命令历史 (最多保留最近 500 条)
    suspend fun saveCommandHistory(history: List<String>) {
        // Keeps the newest entries: with 520 items, takeLast drops the first 20 and stores 500.
        val trimmed = if (history.size > 500) history.takeLast(500) else history
        dataStore.edit { preferences ->
            preferences[stringPreferencesKey("command_history")] = trimmed.joinToString("\n")
        }
    }

    suspend fun loadCommandHistory(): List<String> {
        val raw = dataStore.data
            .map { preferences -> preferences[stringPreferencesKey("command_history")] ?: "" }
            .first()
        // Entries are joined with newlines, so a command that contains a newline comes back as
        // several entries. A blank stored value yields an empty list rather than one empty string.
        return if (raw.isBlank()) emptyList() else raw.split("\n")
    }

    // 首次启动时写入默认 Providers（已有配置则不动）
    suspend fun initializeDefaults() {
        // The check is only for emptiness, so if a user saves an empty provider list, the next
        // call restores the defaults.
        if (loadProviders().isEmpty()) saveProviders(defaultProviders())
    }

    // Deletes all of cacheDir, then only top-level files in filesDir whose names start with temp_,
    // end in .dex or equal chat_history.json. chat_history.json is kept only when keepChatHistory
    // is true. providers_backup.json matches none of these patterns.
    suspend fun clearCache(keepChatHistory: Boolean = false) {
        withContext(Dispatchers.IO) {
            context.cacheDir.deleteRecursively()
            // listFiles returns null when filesDir cannot be listed, and in that case no files
            // there are deleted.
            context.filesDir.listFiles()?.forEach { f ->
                if (f.name.startsWith("temp_") || f.name.endsWith(".dex") || f.name == "chat_history.json") {
                    if (!keepChatHistory || f.name != "chat_history.json") f.delete()
                }
            }
        }
    }
}
