package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class DataStoreImpl<T>(
    val storage: Storage<T>,
    initTasksList: List<suspend (InitializerApi<T>) -> Unit>,
    val corruptionHandler: CorruptionHandler<T>,
    val scope: CoroutineScope,
) : DataStore<T> {

    // number of active collectors of [data]
    var collectorCounter = 0

    var collectorJob: Job? = null

    override val data: Flow<T> = flow {
        incrementCollector()
        try {
            // The launched init may not have run yet; this runs it, or waits for it, and throws its failure.
            readAndInitOrPropagateFailure()
            val state = readDataAndUpdateCache(false)
            if (state is Data) {
                emit(state.value)
            }
        } finally {
            // Runs even on cancellation, so the counter stays balanced and the last collector
            // stops the job.
            decrementCollector()
        }
    }

    val collectorMutex = Mutex()

    val inMemoryCache = DataStoreInMemoryCache<T>()

    val readAndInit = InitDataStore(this, initTasksList)

    val storageConnection by lazy { storage.createConnection() }

    val coordinator by lazy { storageConnection.coordinator }

    val writeActor = SimpleActor<UpdateMessage<T>>(
        scope,
        { collectorJob?.cancel() },
        { msg, ex -> msg.ack.completeExceptionally(ex ?: CancellationException()) },
    ) { msg -> handleUpdate(msg) }

    suspend fun decrementCollector() {
        collectorMutex.withLock {
            // The last collector leaving cancels the shared job; the next one starts a new one.
            if (--collectorCounter == 0) {
                collectorJob?.cancel()
                collectorJob = null
            }
        }
    }

    suspend fun handleUpdate(update: UpdateMessage<T>) {
        val ack = update.ack
        val result = runCatching {
            // Caller elements come first so that this coroutine's own context wins on any
            // conflicting key.
            withContext(update.callerContext + coroutineContext) {
                // The init tasks run before the first transform, so it sees migrated data.
                readAndInitOrPropagateFailure()
                coordinator.lock {
                    val curData = readDataOrHandleCorruption(true)
                    val newData = update.transform(curData.value)
                    // An equal result skips the write and version bump, but is still returned to
                    // the caller.
                    if (curData.value != newData) {
                        writeData(newData, true)
                    }
                    newData
                }
            }
        }
        ack.completeWith(result)
    }

    suspend fun incrementCollector() {
        collectorMutex.withLock {
            // the first collector starts the background job
            if (++collectorCounter == 1) {
                collectorJob = scope.launch {
                    // A failure is cached and reaches collectors through their own init call; thrown
                    // here, it would cancel the scope and the write actor with it.
                    runCatching { readAndInitOrPropagateFailure() }
                }
            }
        }
    }

    override suspend fun updateData(transform: suspend (T) -> T): T {
        val parentElement = coroutineContext[UpdatingDataContextElement.Key]
        parentElement?.checkNotUpdating(this)
        return withContext(UpdatingDataContextElement(parentElement, this)) {
            val ack = CompletableDeferred<T>()
            writeActor.offer(UpdateMessage(transform, ack, inMemoryCache.currentState, coroutineContext))
            ack.await()
        }
    }

    suspend fun readAndInitOrPropagateFailure() {
        // Read before init so a failure is cached against the version it started from.
        val preReadVersion = coordinator.getVersion()
        try {
            readAndInit.runIfNeeded()
        } catch (throwable: Throwable) {
            inMemoryCache.tryUpdate(ReadException(throwable, preReadVersion))
            // Rethrown after caching so the collector or update that ran it gets the failure.
            throw throwable
        }
    }

    suspend fun readDataAndUpdateCache(requireLock: Boolean): State<T> {
        val currentState = inMemoryCache.currentState
        if (currentState is UnInitialized) {
            error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
        }
        val latestVersion = coordinator.getVersion()
        // -1 marks "no cached data"; the early return below also requires Data.
        val cachedVersion = if (currentState is Data) currentState.version else -1
        // the cached data is still up to date
        if (currentState is Data && latestVersion == cachedVersion) {
            return currentState
        }
        val (newState, shouldUpdate) = if (requireLock) {
            coordinator.lock {
                readDataOrHandleCorruption(true) to true
            }
        } else {
            coordinator.tryLock { locked ->
                val newData = readDataOrHandleCorruption(locked)
                // Without the lock, the cache is updated only when the version differs from the
                // cached one; with the lock it is always refreshed.
                newData to (locked || newData.version != cachedVersion)
            }
        }
        if (shouldUpdate) {
            inMemoryCache.tryUpdate(newState)
        }
        return newState
    }

    suspend fun readDataOrHandleCorruption(hasWriteFileLock: Boolean): Data<T> {
        try {
            if (hasWriteFileLock) {
                val data = storageConnection.readScope { readData() }
                // Null data hashes to 0.
                val hashCode = data?.hashCode() ?: 0
                val version = coordinator.getVersion()
                return Data(hashCode, version, data)
            } else {
                val preLockVersion = coordinator.getVersion()
                return coordinator.tryLock { locked ->
                    val data = storageConnection.readScope { readData() }
                    val hashCode = data?.hashCode() ?: 0
                    // Without the lock, the version read before the data is used, so a write
                    // racing with this read leaves an older version and the next read refetches.
                    val version = if (locked) coordinator.getVersion() else preLockVersion
                    Data(hashCode, version, data)
                }
            }
        } catch (ex: CorruptionException) {
            // corrupted data is replaced by the handler's value, written under the lock with a new version;
            // without the lock, the data is read again under it first, as a writer may have replaced it
            if (!hasWriteFileLock) return coordinator.lock { readDataOrHandleCorruption(true) }
            val newData = corruptionHandler.handleCorruption(ex)
            return Data(newData.hashCode(), writeData(newData, false), newData)
        }
    }

    suspend fun writeData(newData: T, updateCache: Boolean): Int {
        var newVersion = 0
        storageConnection.writeScope {
            // The version is bumped inside the write scope, and the cache gets the same version as
            // the written data.
            newVersion = coordinator.incrementAndGetVersion()
            writeData(newData)
            if (updateCache) {
                inMemoryCache.tryUpdate(Data(newData.hashCode(), newVersion, newData))
            }
        }
        return newVersion
    }
}
