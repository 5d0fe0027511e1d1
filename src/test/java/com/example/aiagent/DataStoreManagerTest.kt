/*
 * Checks that when two saveProviders calls overlap, the later list is the one left both in storage
 * and in the backup that restoreProviders reads back.
 */
package com.example.aiagent

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreManagerTest {

    @Test fun overlappingProviderSavesKeepTheLatestList() = runBlocking {
        val store = DataStoreManager(ApplicationProvider.getApplicationContext())
        // the older list is much larger, so its backup takes longer than the newer one's
        val older = List(5000) { ProviderConfig(name = "old $it", baseUrl = "https://old.test/v1") }
        // Both coroutines run on runBlocking's single thread and start in launch order, so the
        // short list is saved last. The checks pass only if the long list's slower backup does not
        // overwrite it.
        listOf(launch { store.saveProviders(older) }, launch { store.saveProviders(listOf(ProviderConfig(name = "new"))) }).joinAll()
        // take(3) keeps the failure message short if the 5000-entry list won.
        assertEquals(listOf("new"), store.loadProviders().map { it.name }.take(3))
        // Restoring must bring back the later list too, so the backup also holds the later save.
        assertTrue(store.restoreProviders())
        assertEquals(listOf("new"), store.loadProviders().map { it.name }.take(3))
    }
}
