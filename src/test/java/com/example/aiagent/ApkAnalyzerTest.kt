/*
 * Builds a small APK on the spot and checks ApkAnalyzer's report against it. The APK holds a
 * classes.dex written by dexlib2 and native libraries copied from the host's library folders. The
 * DEX totals are fixed by buildApk. Each library's exported symbols are compared with what the
 * host's readelf prints, so readelf and those library paths must exist on the machine running the
 * test. FileScreenTest reuses buildApk and apkLibs.
 */
package com.example.aiagent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.jf.dexlib2.AccessFlags.NATIVE
import org.jf.dexlib2.AccessFlags.PUBLIC
import org.jf.dexlib2.Opcodes
import org.jf.dexlib2.immutable.ImmutableClassDef
import org.jf.dexlib2.immutable.ImmutableDexFile
import org.jf.dexlib2.immutable.ImmutableMethod
import org.jf.dexlib2.writer.pool.DexPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// 64- and 32-bit ARM, and the machine's own libstdc++ (whose .dynsym is followed by bytes that look like symbols)
val apkLibs = listOf("arm64-v8a/libm.so" to "/usr/aarch64-linux-gnu/lib/libm.so.6",
        "armeabi-v7a/libm.so" to "/usr/arm-linux-gnueabihf/lib/libm.so.6",
    "x86_64/libstdc++.so" to File("/usr/lib").listFiles()!!.map { File(it, "libstdc++.so.6") }.first { it.isFile }.path)

/** Packs a real classes.dex (2 classes, 5 methods, written by dexlib2) and the given libraries into [apk]. */
fun buildApk(apk: File, dex: File, libs: List<Pair<String, String>> = apkLibs): File {
    // Each class extends Object and has only public native void methods with no parameters, so no
    // method needs code. The names set the counts: La/A; has 2 methods and La/B; has 3, which
    // gives the 2 classes and 5 methods the report must show.
    fun cls(type: String, vararg names: String) = ImmutableClassDef(type, PUBLIC.value, "Ljava/lang/Object;",
        listOf(), null, emptySet(), listOf(), names.map {
            ImmutableMethod(type, it, listOf(), "V", PUBLIC.value or NATIVE.value, emptySet(), emptySet(), null)
        })
    DexPool.writeTo(dex.path, ImmutableDexFile(Opcodes.getDefault(), listOf(cls("La/A;", "f", "g"), cls("La/B;", "h", "i", "j"))))
    // The entries go in as classes.dex, then lib/<abi>/<name> in the order of libs; the assertions
    // below number the SO sections in that same order.
    ZipOutputStream(apk.outputStream()).use { zip ->
        (listOf("classes.dex" to dex.path) + libs.map { "lib/${it.first}" to it.second }).forEach { (name, path) ->
            zip.putNextEntry(ZipEntry(name))
            // Each library is copied byte for byte from its host path.
            File(path).inputStream().use { it.copyTo(zip) }
        }
    }
    return apk
}

@RunWith(RobolectricTestRunner::class)
class ApkAnalyzerTest {
    @get:Rule val tmp = TemporaryFolder()

    /** The FUNC GLOBAL named symbols `readelf --dyn-syms -W` lists, without @version, as the report shows them. */
    private fun readelf(path: String) = ProcessBuilder("readelf", "--dyn-syms", "-W", path).start()
        .inputStream.bufferedReader().readLines().map { it.trim().split(Regex("\\s+")) }
        .filter { it.size >= 8 && it[3] == "FUNC" && it[4] == "GLOBAL" }
        .map { "    ${it[7].substringBefore('@')} @ 0x${it[1].toLong(16).toString(16)}" }

    @Test fun reportsDexCountsAndTheSymbolsReadelfLists() {
        // Both files come from the TemporaryFolder, so each run writes a fresh APK.
        val apk = buildApk(tmp.newFile("t.apk"), tmp.newFile("classes.dex"))
        val report = runBlocking { ApkAnalyzer.analyze(apk, ApplicationProvider.getApplicationContext<Context>()) }
        // The trailing newline keeps a longer number, such as 总方法: 50, from also matching.
        assertTrue(report, report.contains("总计 DEX: 1 个, 总类: 2, 总方法: 5\n"))
        apkLibs.forEachIndexed { i, (name, path) ->
            val lines = report.substringAfter("📌 SO $i: ${name.substringAfter('/')}\n").lines()
            val expected = readelf(path)
            assertEquals("  ${expected.size} 个导出符号", lines[0])
            // takeWhile stops at the first line without the four-space indent, which is where the
            // next section begins. The symbols must therefore match readelf's in both content and
            // order.
            assertEquals(expected, lines.drop(1).takeWhile { it.startsWith("    ") })
        }
    }
}
