package unnamed

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
    private val file by lazy { File(folder.root, "store") }

    /** Stores "v:" and the value; anything else is corrupt. */
    private val serializer = object : Serializer<String> {
        override val defaultValue = ""

        override fun readFrom(input: InputStream) =
            input.readBytes().decodeToString().also { if (!it.startsWith("v:")) throw CorruptionException("not a value") }.substring(2)

        override fun writeTo(value: String, output: OutputStream) = output.write("v:$value".toByteArray())
    }

    private fun store(initTasks: List<suspend (InitializerApi<String>) -> Unit> = emptyList()) = DataStoreImpl(
        FileStorage(file, serializer), initTasks, object : CorruptionHandler<String> {},
        CoroutineScope(Dispatchers.Unconfined + SupervisorJob() + CoroutineExceptionHandler { _, _ -> }),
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
        val store = store(listOf { api -> runs++; api.updateData { "$it-init" } })
        assertEquals("-init", store.data.first())
        assertEquals("-init", store.data.first())
        assertEquals(1, runs)
    }

    @Test
    fun corruptFileFailsCollector() {
        file.writeText("garbage")
        assertThrows(CorruptionException::class.java) { runBlocking { store().data.first() } }
    }
}
