/*
 * Hosts the app's single Compose screen and manages storage access, workspace loading, memory
 * pressure and crash handling around it. onCreate installs the exception handler, creates the
 * DataStoreManager, asks for storage access and hooks MemoryGuard. It then sets the content, whose
 * startup effect loads the workspace path, search engine and provider settings into Compose state
 * passed to MainContent. When a permission grant is seen in onRequestPermissionsResult or
 * onResume, or refreshWorkspace succeeds, the activity calls recreate so this setup runs again.
 * The directory picker turns a chosen tree Uri into a file path through getPathFromUri and hands
 * it to loadDirectoryPath.
 */
package com.example.aiagent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), ComponentCallbacks2 {

    // DataStore 管理器
    lateinit var dataStoreManager: DataStoreManager
        /**
         * Only this class assigns it, in onCreate; as a lateinit, reading it before then throws
         * UninitializedPropertyAccessException.
         */
        private set

    // 权限标志
    private var permissionJustGranted = false

    // 工作区初始化标志
    internal var workspaceInitialized = false

    // 搜索配置状态
    internal var searchEngineName by mutableStateOf("夸克")
    /**
     * Both search fields are Compose state, so composables reading them recompose; these defaults
     * hold only until the startup effect replaces them with the stored engine.
     */
    internal var searchBaseUrl by mutableStateOf("https://quark.sm.cn/s?q=")

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Initialised once when the class is first used, so a later instance chains to this handler
     * rather than to a lambda an earlier instance installed.
     */
    companion object {
        // The handler in place before any instance installs its own; on a device it ends the process.
        private val systemHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    // 目录选择器（多版本兼容）
    internal val directoryPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A result without a Uri does nothing, not even a toast.
                result.data?.data?.let { uri ->
                    try {
                        val path = getPathFromUri(uri)
                        // getPathFromUri returns null instead of throwing, so a failed lookup
                        // shows the manual-entry toast.
                        if (!path.isNullOrBlank()) {
                            // Runs in lifecycleScope, so loading is cancelled if the activity is
                            // destroyed, for example by a recreate.
                            lifecycleScope.launch {
                                loadDirectoryPath(this@MainActivity, path)
                            }
                        } else {
                            Toast.makeText(this, "获取目录路径失败，请手动输入", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this, "选择目录失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate so that any uncaught exception on any thread from here
        // on goes to handleGlobalException. One on the main thread then goes on to the system's
        // handler, which ends the process: the main looper has stopped, so the app can't go on.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleGlobalException(throwable)
            if (thread == Looper.getMainLooper().thread) systemHandler?.uncaughtException(thread, throwable)
        }

        super.onCreate(savedInstanceState)

        // Must be set before setContent, because the startup effect and the low-memory handlers
        // call into it.
        dataStoreManager = DataStoreManager(this)

        // Returns without waiting for an answer; the UI builds now with whatever access exists and
        // is rebuilt by recreate once access is granted.
        checkAndRequestPermissions()

        // 初始化内存保护器
        MemoryGuard.setLowMemoryCallback {
            // Starts a coroutine in lifecycleScope so handleLowMemoryCallback can suspend, and the
            // work stops when the activity is destroyed.
            lifecycleScope.launch {
                handleLowMemoryCallback(this@MainActivity)
            }
        }
        MemoryGuard.registerMemoryMonitor(this)

        setContent {
            val context = LocalContext.current

            // State 定义
            val providers = remember { mutableStateOf(listOf<ProviderConfig>()) }
            val activeModelId = remember { mutableStateOf<String?>(null) }
            val isLoadingConfig = remember { mutableStateOf(true) }
            // remember keeps these across recompositions only, so after each recreate they start
            // from these defaults until the effect reloads them.
            val workspacePath = remember { mutableStateOf("/storage/emulated/0/Download/Workspace/") }
            val workspace = remember { mutableStateOf<File?>(null) }
            // Seeded from the activity fields, which still hold their defaults at first
            // composition; the effect then writes the stored values to both copies.
            val searchEngineNameState = remember { mutableStateOf(this@MainActivity.searchEngineName) }
            val searchBaseUrlState = remember { mutableStateOf(this@MainActivity.searchBaseUrl) }

            // 初始化(合并工作区,配置,搜索配置)
            LaunchedEffect(Unit) {
                // 加载工作区
                var path = dataStoreManager.loadWorkspacePath()
                // The text "null" counts as missing as well: a stored "null" is replaced by the
                // Download/Workspace path, and that path is saved back.
                if (path.isNullOrBlank() || path == "null") {
                    path = "/storage/emulated/0/Download/Workspace/"
                    dataStoreManager.saveWorkspacePath(path)
                }
                workspacePath.value = path
                // initializeWorkspace returns a nullable File, so workspace can stay null after
                // this line.
                workspace.value = FileManager.initializeWorkspace(this@MainActivity, path)

                // 加载搜索配置
                val (engineName, baseUrl) = dataStoreManager.loadSearchEngine()
                searchEngineNameState.value = engineName
                searchBaseUrlState.value = baseUrl
                // The activity fields are updated too, so code outside this composition sees the
                // stored engine.
                this@MainActivity.searchEngineName = engineName
                this@MainActivity.searchBaseUrl = baseUrl

                // 初始化默认配置
                dataStoreManager.initializeDefaults()

                // 加载模型配置
                providers.value = dataStoreManager.loadProviders()
                activeModelId.value = dataStoreManager.loadActiveModelId()
                // Turns false last, after providers and the active id are both set, so MainContent
                // can hold back until they are loaded.
                isLoadingConfig.value = false
            }

            MaterialTheme(colorScheme = lightColorScheme()) {
                // workspaceInitialized is a plain field read at composition time, so changing it
                // later does not recompose MainContent.
                MainContent(
                    workspaceInitialized = workspaceInitialized,
                    isLoadingConfig = isLoadingConfig,
                    workspace = workspace,
                    providers = providers,
                    activeModelId = activeModelId,
                    workspacePath = workspacePath,
                    context = context,
                    searchEngineName = searchEngineNameState,
                    searchBaseUrl = searchBaseUrlState
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 100 is the one checkAndRequestPermissions uses; recreate runs only when every
        // requested permission is granted, so a partial grant or an empty result from a dismissed
        // dialog does nothing.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                recreate()
            }
        }
    }

    /**
     * On R and above, all-files access is only granted on a settings screen, so the flag tells
     * onResume to recreate when the user returns with it granted. Below R, only the read and write
     * permissions not yet held are requested.
     */
    internal fun checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                permissionJustGranted = true
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                } catch (e: Exception) {
                    // Shown when starting the settings screen throws, for example when no activity
                    // handles the intent; the flag stays set.
                    Toast.makeText(this, "请手动授予「所有文件访问权限」以正常工作区功能", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            val permissions = mutableListOf<String>()
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            // An empty list means both permissions are already held, so nothing is requested and
            // the flag is left unchanged.
            if (permissions.isNotEmpty()) {
                permissionJustGranted = true
                requestPermissions(permissions.toTypedArray(), 100)
            }
        }
    }

    /**
     * Rereads the stored path and recreates the activity on success so the startup effect reloads
     * everything; a null workspace only shows a toast.
     */
    internal fun refreshWorkspace() {
        lifecycleScope.launch {
            val path = dataStoreManager.loadWorkspacePath()
            val workspace = FileManager.initializeWorkspace(this@MainActivity, path)
            if (workspace != null) {
                Toast.makeText(this@MainActivity, "工作区已就绪: ${workspace.absolutePath}", Toast.LENGTH_SHORT).show()
                recreate()
            } else {
                Toast.makeText(this@MainActivity, "工作区初始化失败，请检查目录权限", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // onResume also runs right after onCreate, when access is usually still missing; the
            // flag is cleared before recreate so returning to the activity a second time does not
            // recreate it again.
            if (Environment.isExternalStorageManager() && permissionJustGranted) {
                permissionJustGranted = false
                recreate()
            }
        } else {
            val hasRead = ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            val hasWrite = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            if (hasRead && hasWrite && permissionJustGranted) {
                permissionJustGranted = false
                recreate()
            }
        }
    }

    /**
     * May run on any thread through the default handler, so the dialog is posted with
     * runOnUiThread. The stack trace is appended to crash_log.txt with a millisecond timestamp,
     * and a failed write is silently ignored.
     */
    private fun handleGlobalException(throwable: Throwable) {
        val logFile = File(filesDir, "crash_log.txt")
        try {
            logFile.appendText("${System.currentTimeMillis()}: ${throwable.stackTraceToString()}\n\n")
        } catch (e: Exception) {}

        runOnUiThread {
            AlertDialog.Builder(this).apply {
                setTitle("⚠️ 发生异常")
                setMessage("应用遇到问题：${throwable.message}\n\n已记录日志，可继续运行。")
                setPositiveButton("继续") { _, _ -> }
                // Not cancelable, so only the button dismisses it.
                setCancelable(false)
                show()
            }
        }

        if (throwable is OutOfMemoryError) {
            MemoryGuard.forceGC()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_RUNNING_LOW is 10, so higher levels such as 15 (running critical) or 20 (UI
        // hidden) also trigger a collection and a cache clear.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            MemoryGuard.forceGC()
            lifecycleScope.launch {
                dataStoreManager.clearCache()
            }
        }
    }

    /**
     * Does the same as a high trim level, with no level to check.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        MemoryGuard.forceGC()
        lifecycleScope.launch {
            dataStoreManager.clearCache()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    private fun getPathFromUri(uri: Uri): String? {
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":")
                // Below Q the document id sets the path under Download: "primary:Projects" gives
                // "/storage/emulated/0/Download/Projects", and an id without a colon gives the
                // Download root.
                if (split.size > 1) "/storage/emulated/0/Download/${split[1]}" else "/storage/emulated/0/Download/"
            } else {
                // On Q and above, the picked tree's document id gives the path: "primary:Projects"
                // gives "/storage/emulated/0/Projects" once a query of that document yields a row.
                // A null or empty cursor gives null, which leads to the manual-entry toast in the
                // picker.
                val docId = DocumentsContract.getTreeDocumentId(uri)
                val document = DocumentsContract.buildDocumentUriUsingTree(uri, docId)
                contentResolver.query(document, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) "/storage/emulated/0/${docId.substringAfter(":")}" else null
                }
            }
        } catch (_: Exception) {
            // A failed lookup also gives null, so the picker shows the manual-entry toast.
            null
        }
    }
}
