/*
 * Shared setup for the screen tests. Stub starts one local provider process for the whole JVM.
 * resumeEffectsOnMain rewires the Compose rule's dispatcher, and AppTest stores settings and sets
 * storage permission before it launches MainActivity. Subclasses must call launch first, because
 * scenario, the stored settings and the workspace are set up there. After that, the helpers find
 * nodes by text, switch tabs, and read toasts or stored values once the main looper has drained.
 */
package com.example.aiagent

import android.app.AppOpsManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** The provider stand-in from stubs/, started once for the whole run. */
object Stub {
    /**
     * The stub process is started with this key; tests pass any other value, such as "wrong", to
     * get its authentication error.
     */
    const val KEY = "sk-test"
    /**
     * Lazy, so the process starts on the first read of baseUrl and is then shared by every test
     * class in the JVM. Its stderr goes nowhere, so it never fills a pipe, and the shutdown hook
     * kills it when the JVM exits.
     */
    private val process: Process by lazy {
        ProcessBuilder("python3", "stubs/provider_stub.py", "0", KEY, "stub-a", "stub-b")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            .also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy() }) }
    }
    /**
     * Reading the first stdout line blocks until the process announces its address; the text after
     * "listening on " becomes the base URL. Being lazy, it is read once, so later callers never
     * wait.
     */
    val baseUrl: String by lazy { process.inputStream.bufferedReader().readLine().substringAfter("listening on ") }
}

/**
 * ui-test 1.7.6 resumes the coroutines of effects and remembered scopes on an unconfined test dispatcher, that is
 * on whatever thread resumes them. A dispatcher given as effectContext does not replace it but sits beside it, and
 * then withContext(...) inside the app's coroutines switches to the other one: runTerminalCommand set the output
 * on an IO thread, and now and then the screen never recomposed. This points the one interceptor at the main looper.
 */
private fun resumeEffectsOnMain(rule: Any) {
    // Walks the class and its superclasses for a declared field with that name, so a parent's
    // private field is found too, and makes it accessible. firstNotNullOf throws when no class
    // declares it, so a changed ui-test layout fails when the rule is created.
    fun Any.field(name: String) = generateSequence<Class<*>>(javaClass) { it.superclass }
        .firstNotNullOf { c -> c.declaredFields.find { it.name == name } }.apply { isAccessible = true }
    // The chain runs from the rule to its environment, then to the recomposer continuation
    // interceptor, then to that interceptor's delegate, whose parentDispatcher becomes
    // Dispatchers.Main.
    val environment = rule.field("environment").get(rule)
    val applying = environment.field("recomposerContinuationInterceptor").get(environment)
    val frameDeferring = applying.field("delegate").get(applying)
    frameDeferring.field("parentDispatcher").set(frameDeferring, Dispatchers.Main)
}

/** Launches MainActivity as a user would find it: stored settings first, then the activity. */
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {
    // effects and remembered scopes resume on the main thread, as on a device (see resumeEffectsOnMain)
    @get:Rule val rule = createEmptyComposeRule().also { resumeEffectsOnMain(it) }
    /**
     * Holds the workspace, the external storage folder and any files a test writes, and deletes
     * them after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so every read returns the current application context.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the DataStoreManager is created only when a test first uses it, after Robolectric
     * has set up the application.
     */
    val store by lazy { DataStoreManager(context) }
    /**
     * Created on first read and kept for the whole test; launch stores its path as the workspace.
     */
    val workspace by lazy { tmp.newFolder("ws") }
    lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * One provider with one model, id m-a and name stub-a. Tests pass activeModel = "m-a" to
     * select it, and the chat then labels it "Stub / stub-a".
     */
    fun stubProvider(key: String = Stub.KEY) = ProviderConfig(
        id = "stub", name = "Stub", baseUrl = Stub.baseUrl, apiKey = key,
        models = mutableListOf(ModelConfig(id = "m-a", name = "stub-a"))
    )

    /** Clears stored settings, stores a writable workspace and the given providers, and launches. */
    fun launch(
        granted: Boolean = true, providers: List<ProviderConfig> = emptyList(), activeModel: String? = null,
        setup: suspend DataStoreManager.() -> Unit = {}
    ) {
        // Each launch registers a fresh external storage folder.
        ShadowEnvironment.addExternalDir(tmp.newFolder().path)
        // Allows or denies all-files access through the app op for this app's uid. With granted =
        // false, MainActivityTest expects the permission prompt instead of the chat.
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        )
        // Settings are written before the activity starts so that it reads them at launch.
        // Clearing first removes what an earlier test left in the same DataStore. setup runs last,
        // so it can change anything stored above.
        runBlocking {
            context.dataStore.edit { it.clear() }
            store.saveWorkspacePath(workspace.path)
            if (providers.isNotEmpty()) store.saveProviders(providers)
            activeModel?.let { store.saveActiveModelId(it) }
            store.setup()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the chat input's text, which appears only once permission is granted; a denied
        // launch returns at once.
        if (granted) waitFor("输入消息")
    }

    /**
     * onActivity runs the block before it returns, so the lateinit is set by the time it is read.
     */
    fun activity(): MainActivity { lateinit var a: MainActivity; scenario.onActivity { a = it }; return a }

    /**
     * Polls for up to 10 seconds until at least one node shows the text; with substring = true,
     * part of a node's text is enough.
     */
    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performClick()

    fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)

    fun tab(name: String) {
        // Requiring the Tab role as well keeps other nodes with the same text from matching.
        rule.onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        rule.waitForIdle()
    }

    /**
     * Runs every task queued on the paused main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles first so that a toast posted by still-queued main-thread work is shown. Returns the
     * latest toast of the whole test, or null if none was shown.
     */
    fun toast(): String? { idle(); return ShadowToast.getTextOfLatestToast() }

    /** What is stored once the main thread's pending work (the app's saves resume there) has run. */
    fun <T> stored(read: suspend DataStoreManager.() -> T): T { idle(); return runBlocking { store.read() } }

    /**
     * Guarded because a test can fail before launch sets scenario.
     */
    @After fun closeActivity() { if (::scenario.isInitialized) scenario.close() }
}
