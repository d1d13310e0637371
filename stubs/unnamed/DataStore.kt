/*
 * Stand-in for androidx.datastore:datastore-core (not on the reachable registries): the types that
 * DataStoreImpl uses, and the one storage the project holds: a file read and written through a
 * caller-given serializer, with a single-process coordinator.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

interface DataStore<T> {
    val data: Flow<T>

    suspend fun updateData(transform: suspend (t: T) -> T): T
}

interface InitializerApi<T> {
    suspend fun updateData(transform: suspend (t: T) -> T): T
}

/** Gives the value that replaces a stored value that can't be read. */
interface CorruptionHandler<T> {
    suspend fun handleCorruption(ex: CorruptionException): T
}

class CorruptionException(message: String, cause: Throwable? = null) : IOException(message, cause)

interface Storage<T> {
    fun createConnection(): StorageConnection<T>
}

interface ReadScope<T> {
    suspend fun readData(): T
}

interface WriteScope<T> : ReadScope<T> {
    suspend fun writeData(value: T)
}

interface StorageConnection<T> {
    val coordinator: InterProcessCoordinator

    suspend fun <R> readScope(block: suspend ReadScope<T>.() -> R): R

    suspend fun writeScope(block: suspend WriteScope<T>.() -> Unit)
}

interface InterProcessCoordinator {
    suspend fun <R> lock(block: suspend () -> R): R

    /** Runs [block] with whether the lock could be had at once. */
    suspend fun <R> tryLock(block: suspend (Boolean) -> R): R

    suspend fun getVersion(): Int

    suspend fun incrementAndGetVersion(): Int
}

/** Turns values into bytes and back; a missing file reads as [defaultValue]. */
interface Serializer<T> {
    val defaultValue: T

    /**
     * Not suspend here, unlike datastore-core's Serializer, whose readFrom and writeTo are suspend
     * functions.
     */
    fun readFrom(input: InputStream): T

    fun writeTo(value: T, output: OutputStream)
}

class FileStorage<T>(private val file: File, private val serializer: Serializer<T>) : Storage<T> {
    /**
     * Any number of connections to one file may be made here, each with its own coordinator;
     * datastore-core's FileStorage throws when a second active connection names the same file.
     */
    override fun createConnection(): StorageConnection<T> = object : StorageConnection<T>, WriteScope<T> {
        override val coordinator = SingleProcessCoordinator()

        override suspend fun <R> readScope(block: suspend ReadScope<T>.() -> R) = block()

        override suspend fun writeScope(block: suspend WriteScope<T>.() -> Unit) = block()

        override suspend fun readData() = if (file.exists()) file.inputStream().use(serializer::readFrom) else serializer.defaultValue

        // Writes straight into the file; datastore-core's FileStorage writes a scratch file, syncs
        // it and renames it over the target, so a failed write can't leave a half-written file.
        override suspend fun writeData(value: T) = file.outputStream().use { serializer.writeTo(value, it) }
    }
}

/** A lock and a version for one process. */
class SingleProcessCoordinator : InterProcessCoordinator {
    private val mutex = Mutex()

    @Volatile private var version = 0

    override suspend fun <R> lock(block: suspend () -> R) = mutex.withLock { block() }

    override suspend fun <R> tryLock(block: suspend (Boolean) -> R): R {
        val locked = mutex.tryLock()
        try {
            return block(locked)
        } finally {
            if (locked) mutex.unlock()
        }
    }

    override suspend fun getVersion() = version

    /** Called under the lock. */
    override suspend fun incrementAndGetVersion() = ++version
}

internal sealed class State<out T>(val version: Int)

internal object UnInitialized : State<Nothing>(-1)

internal class Data<T>(val hashCode: Int, version: Int, val value: T) : State<T>(version)

internal class ReadException<T>(val readException: Throwable, version: Int) : State<T>(version)

internal class DataStoreInMemoryCache<T> {
    @Volatile var currentState: State<T> = UnInitialized
        private set

    /** Keeps the newer state; any state is newer than UnInitialized (version -1). */
    @Synchronized fun tryUpdate(newState: State<T>) {
        if (newState.version >= currentState.version) currentState = newState
    }
}

/** Runs the init tasks once, then reads the stored value into the cache; a failure runs again next time. */
internal class InitDataStore<T>(private val store: DataStoreImpl<T>, initTasks: List<suspend (InitializerApi<T>) -> Unit>) {
    private var initTasks: List<suspend (InitializerApi<T>) -> Unit>? = initTasks
    private val mutex = Mutex()

    suspend fun runIfNeeded() = mutex.withLock {
        val tasks = initTasks ?: return@withLock
        store.coordinator.lock {
            val api = object : InitializerApi<T> {
                // Calls after the init tasks finish are not rejected here; datastore-core's
                // initializer api throws IllegalStateException once initialization is complete.
                override suspend fun updateData(transform: suspend (t: T) -> T): T {
                    val current = store.readDataOrHandleCorruption(true).value
                    val newData = transform(current)
                    if (newData != current) store.writeData(newData, false)
                    return newData
                }
            }
            tasks.forEach { it(api) }
            store.inMemoryCache.tryUpdate(store.readDataOrHandleCorruption(true))
        }
        initTasks = null
    }
}

/** Handles messages one at a time in [scope]; when the scope ends, the queued ones go to [onUndelivered]. */
internal class SimpleActor<T>(
    private val scope: CoroutineScope,
    onComplete: (Throwable?) -> Unit,
    onUndelivered: (T, Throwable?) -> Unit,
    private val consumeMessage: suspend (T) -> Unit,
) {
    private val messages = Channel<T>(Channel.UNLIMITED)
    private val worker by lazy { scope.launch { for (message in messages) consumeMessage(message) } }

    init {
        scope.coroutineContext[Job]!!.invokeOnCompletion { cause ->
            onComplete(cause)
            messages.close(cause)
            while (true) onUndelivered(messages.tryReceive().getOrNull() ?: break, cause)
        }
    }

    fun offer(message: T) {
        messages.trySend(message).getOrThrow()
        worker
    }
}

internal class UpdateMessage<T>(
    val transform: suspend (t: T) -> T,
    val ack: CompletableDeferred<T>,
    val lastState: State<T>,
    val callerContext: CoroutineContext,
)

/** Marks a coroutine that runs updateData of [store], so that a nested call on the same store fails. */
internal class UpdatingDataContextElement(private val parent: UpdatingDataContextElement?, private val store: DataStore<*>) :
    CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<UpdatingDataContextElement>

    override val key get() = Key

    fun checkNotUpdating(candidate: DataStore<*>) {
        check(store !== candidate) { "updateData was called inside updateData of the same store" }
        parent?.checkNotUpdating(candidate)
    }
}
