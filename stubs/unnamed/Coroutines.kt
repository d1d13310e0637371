/*
 * Stand-in for the kotlinx.coroutines and Kotlin runtime calls as the Java code names them: thin
 * wrappers that hand on to kotlinx.coroutines and kotlin-stdlib.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.TypeIntrinsics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

class ParentJob(@JvmField val job: Job)

class ScopeContext(@JvmField val context: CoroutineContext)

open class Dispatcher(@JvmField val dispatcher: CoroutineDispatcher)

class MainDispatcher(main: MainCoroutineDispatcher) : Dispatcher(main) {
    /** Runs at once when already on the main thread. */
    @JvmField val immediate = Dispatcher(main.immediate)
}

object MainDispatcherHolder {
    @JvmField val main = MainDispatcher(Dispatchers.Main)
}

object CoroutineHelpers {
    @JvmStatic fun supervisorJob() = ParentJob(SupervisorJob())

    @JvmStatic fun plus(job: ParentJob, dispatcher: Dispatcher) = ScopeContext(job.job + dispatcher.dispatcher)
}

object CoroutineLaunch {
    /** Launches [block] in [scope], on [dispatcher] if one is given. */
    @JvmStatic fun launch(scope: CoroutineScope, dispatcher: Dispatcher?, block: suspend CoroutineScope.() -> Unit, mask: Int) =
        scope.launch(dispatcher?.dispatcher ?: EmptyCoroutineContext, block = block)
}

class ServiceScope(context: ScopeContext) : CoroutineScope {
    override val coroutineContext = context.context
}

object ScopeCancellation {
    @JvmStatic fun cancel(scope: CoroutineScope, cause: CancellationException?) = scope.cancel(cause)
}

object EmptyContext : CoroutineContext by EmptyCoroutineContext {
    @JvmField val instance = this
}

/**
 * Only SUSPEND is given here, while BufferOverflow also has DROP_OLDEST and DROP_LATEST.
 */
enum class OverflowPolicy(val overflow: BufferOverflow) {
    SUSPEND(BufferOverflow.SUSPEND),
}

/** A channel flow: [block] sends into a channel of [capacity] that is read in [context]. */
class ChannelFlowSource<T>(block: suspend ProducerScope<T>.() -> Unit, context: CoroutineContext, capacity: Int, overflow: OverflowPolicy) :
    Flow<T> by channelFlow(block).buffer(capacity, overflow.overflow).flowOn(context)

class MappedFlow<T, R>(upstream: Flow<T>, mapper: suspend (T) -> R) : Flow<R> by upstream.map(mapper)

class TransformedFlow<T, R>(id: Int, upstream: Flow<T>, transform: suspend FlowCollector<R>.(T) -> Unit) :
    Flow<R> by upstream.transform(transform)

@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class ServiceStateFlow<T>(state: StateFlow<T>) : StateFlow<T> by state

object FlowExtensions {
    @JvmStatic fun <T> stateIn(flow: Flow<T>, scope: CoroutineScope, started: SharingStarted, initialValue: T) =
        ServiceStateFlow(flow.stateIn(scope, started, initialValue))
}

object SharingStrategies {
    @JvmField val eagerly = SharingStarted.Eagerly
}

class LazyValue(initializer: () -> Any?) : Lazy<Any?> by lazy(initializer)

object FunctionArity {
    /** Throws ClassCastException unless [function] is a function of [arity] parameters. */
    @JvmStatic fun check(arity: Int, function: Any?): Any? = TypeIntrinsics.beforeCheckcastToFunctionOfArity(function, arity)
}

object Failures {
    @JvmStatic fun failUnexpected(): Nothing = throw IllegalStateException()

    @JvmStatic fun failWithMessage(message: String): Nothing = throw IllegalArgumentException(message)
}
