/*
 * Tests DataStoreImpl over one file in a temporary folder, with a serializer that prefixes each
 * value with "v:" and a corruption handler that always gives "fixed". It checks that a fresh store
 * reads back an update, that an unchanged result neither writes nor raises the version, that
 * nesting updates of one store throws while another store may be updated inside, that init tasks
 * run once before the first value, that a failing init reaches the collector yet leaves the store
 * usable, and that a corrupt file is replaced.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DataStoreImplTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy because the rule creates its folder only when the test starts.
     */
    private val file by lazy { File(folder.root, "store") }

    /** Stores "v:" and the value; anything else is corrupt. */
    private val serializer = object : Serializer<String> {
        override val defaultValue = ""

        override fun readFrom(input: InputStream) =
            input.readBytes().decodeToString().also { if (!it.startsWith("v:")) throw CorruptionException("not a value") }.substring(2)

        override fun writeTo(value: String, output: OutputStream) = output.write("v:$value".toByteArray())
    }

    private fun store(
        initTasks: List<suspend (InitializerApi<String>) -> Unit> = emptyList(),
        scope: CoroutineScope = CoroutineScope(Dispatchers.Unconfined + Job() + CoroutineExceptionHandler { _, _ -> }),
    ) = DataStoreImpl(
        FileStorage(file, serializer), initTasks,
        object : CorruptionHandler<String> {
            override suspend fun handleCorruption(ex: CorruptionException) = "fixed"
        },
        scope,
    )

    @Test
    fun updatedValueIsReadBackByNewStore() = runBlocking {
        assertEquals("a", store().updateData { it + "a" })
        assertEquals("a", store().data.first())
    }

    @Test
    fun equalResultSkipsWriteAndVersion() = runBlocking {
        val store = store()
        store.updateData { "a" }
        assertEquals("a", store.updateData { it })
        // Version 1: only the first update wrote, since the second returned "a" unchanged.
        assertEquals(1, store.coordinator.getVersion())
    }

    @Test
    fun nestedUpdateOfSameStoreFails() {
        val store = store()
        assertThrows(IllegalStateException::class.java) { runBlocking { store.updateData { store.updateData { it } } } }
        assertEquals("b", runBlocking { store.updateData { store().updateData { "b" } } })
    }

    @Test
    fun initTasksRunOnceBeforeFirstValue() = runBlocking {
        var runs = 0
        val init: suspend (InitializerApi<String>) -> Unit = { api -> runs++; api.updateData { "$it-init" } }
        // This scope runs its launches only when this thread suspends, so the collector can't rely on them.
        val store = store(listOf(init), CoroutineScope(coroutineContext + SupervisorJob()))
        assertEquals("-init", store.data.first())
        assertEquals("-init", store.data.first())
        assertEquals(1, runs)
        // an update before any collection runs them too
        assertEquals("-init-init+", store(listOf(init)).updateData { "$it+" })
    }

    @Test
    fun initFailureReachesCollectorAndStoreStaysUsable() {
        var fail = true
        val store = store(listOf { if (fail) throw IOException("init") })
        assertThrows(IOException::class.java) { runBlocking { store.data.first() } }
        fail = false
        // The failed init is still pending, so it runs again here and now succeeds.
        assertEquals("a", runBlocking { store.updateData { "a" } })
    }

    @Test
    fun corruptFileIsReplacedByHandlerValue() = runBlocking {
        file.writeText("garbage")
        assertEquals("fixed", store().data.first())
        assertEquals("v:fixed", file.readText())
    }
}
