/*
 * Fills a Kodein DI builder with one untagged provider binding per component, so each lookup of a
 * bound type runs its creator lambda and returns a fresh instance. Types from the services and
 * sources packages are requested by their interface and built as the matching Impl class, while
 * the processing, flow, input and tracking classes are bound to themselves. Every creator calls a
 * no-argument constructor and asks the container for nothing, so no binding depends on another and
 * the order of registration does not change what gets resolved.
 */
package di.bindings

import flow.Coordinator
import flow.Launcher
import flow.Navigator
import flow.Observer
import flow.Publisher
import flow.Router
import flow.Updater
import input.Listener
import input.Receiver
import input.Recorder
import input.Watcher
import org.kodein.di.DI
import org.kodein.di.bindings.Provider
import org.kodein.type.generic
import processing.Collector
import processing.Converter
import processing.Decoder
import processing.Encoder
import processing.Filter
import processing.Formatter
import processing.Inspector
import processing.Mapper
import processing.Parser
import processing.Processor
import processing.Selector
import processing.Sorter
import processing.Validator
import services.Dispatcher
import services.DispatcherImpl
import services.Gateway
import services.GatewayImpl
import services.Locator
import services.LocatorImpl
import services.Notifier
import services.NotifierImpl
import services.Registry
import services.RegistryImpl
import services.Resolver
import services.ResolverImpl
import services.Scheduler
import services.SchedulerImpl
import sources.Cache
import sources.CacheImpl
import sources.Client
import sources.ClientImpl
import sources.Loader
import sources.LoaderImpl
import sources.Reader
import sources.ReaderImpl
import sources.Store
import sources.StoreImpl
import tracking.Counter
import tracking.Reporter
import tracking.Tracker

// Registers a provider binding for each component; interfaces are bound to their implementations.
internal object DiModuleInit: (DI.Builder) -> Unit {
    /**
     * Receives the builder of the module or container being assembled and adds every binding to
     * it. Running it twice on the same builder would register each type a second time, which
     * Kodein treats as overriding an existing binding.
     */
    override fun invoke(builder: DI.Builder) {
        // Bind takes the requested type, a tag and an override flag: the null tag makes this the
        // plain untagged binding for Registry, and the null flag leaves overriding to the
        // builder's own setting. Provider takes the context type, the type its creator returns and
        // the creator, so each request for Registry yields a new RegistryImpl.
        builder.Bind(generic<Registry>(), null, null).with(
            Provider(
                builder.contextType,
                generic<RegistryImpl>(),
                { RegistryImpl() }
            )
        )
        // Same interface-to-implementation shape as Registry: callers ask for Store and get a
        // StoreImpl built for that request, not a shared one.
        builder.Bind(generic<Store>(), null, null).with(
            Provider(
                builder.contextType,
                generic<StoreImpl>(),
                { StoreImpl() }
            )
        )
        // Validator is both the requested and the created type, so it is found under the concrete
        // class itself rather than under an interface.
        builder.Bind(generic<Validator>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Validator>(),
                { Validator() }
            )
        )
        // Requests for Gateway are served by a new GatewayImpl each time.
        builder.Bind(generic<Gateway>(), null, null).with(
            Provider(
                builder.contextType,
                generic<GatewayImpl>(),
                { GatewayImpl() }
            )
        )
        builder.Bind(generic<Loader>(), null, null).with(
            Provider(
                builder.contextType,
                generic<LoaderImpl>(),
                { LoaderImpl() }
            )
        )
        // Formatter is self-bound like Validator, with a fresh instance per lookup.
        builder.Bind(generic<Formatter>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Formatter>(),
                { Formatter() }
            )
        )
        builder.Bind(generic<Mapper>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Mapper>(),
                { Mapper() }
            )
        )
        // A provider, not a singleton, backs Cache, so whatever one CacheImpl holds is not seen by
        // code that received a different one.
        builder.Bind(generic<Cache>(), null, null).with(
            Provider(
                builder.contextType,
                generic<CacheImpl>(),
                { CacheImpl() }
            )
        )
        builder.Bind(generic<Resolver>(), null, null).with(
            Provider(
                builder.contextType,
                generic<ResolverImpl>(),
                { ResolverImpl() }
            )
        )
        // Dispatcher resolves to a new DispatcherImpl on each lookup.
        builder.Bind(generic<Dispatcher>(), null, null).with(
            Provider(
                builder.contextType,
                generic<DispatcherImpl>(),
                { DispatcherImpl() }
            )
        )
        builder.Bind(generic<Parser>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Parser>(),
                { Parser() }
            )
        )
        builder.Bind(generic<Converter>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Converter>(),
                { Converter() }
            )
        )
        // Encoder and Decoder are bound separately, so a requester of one does not receive the
        // other.
        builder.Bind(generic<Encoder>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Encoder>(),
                { Encoder() }
            )
        )
        builder.Bind(generic<Decoder>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Decoder>(),
                { Decoder() }
            )
        )
        // Client resolves to a new ClientImpl per request.
        builder.Bind(generic<Client>(), null, null).with(
            Provider(
                builder.contextType,
                generic<ClientImpl>(),
                { ClientImpl() }
            )
        )
        // Each holder of Scheduler gets its own SchedulerImpl, so nothing scheduled through one
        // instance is shared with another by this binding.
        builder.Bind(generic<Scheduler>(), null, null).with(
            Provider(
                builder.contextType,
                generic<SchedulerImpl>(),
                { SchedulerImpl() }
            )
        )
        // Notifier resolves to a new NotifierImpl per request.
        builder.Bind(generic<Notifier>(), null, null).with(
            Provider(
                builder.contextType,
                generic<NotifierImpl>(),
                { NotifierImpl() }
            )
        )
        builder.Bind(generic<Selector>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Selector>(),
                { Selector() }
            )
        )
        builder.Bind(generic<Collector>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Collector>(),
                { Collector() }
            )
        )
        builder.Bind(generic<Processor>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Processor>(),
                { Processor() }
            )
        )
        builder.Bind(generic<Inspector>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Inspector>(),
                { Inspector() }
            )
        )
        // Filter is self-bound and rebuilt on each lookup.
        builder.Bind(generic<Filter>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Filter>(),
                { Filter() }
            )
        )
        // Reader resolves to a new ReaderImpl per request.
        builder.Bind(generic<Reader>(), null, null).with(
            Provider(
                builder.contextType,
                generic<ReaderImpl>(),
                { ReaderImpl() }
            )
        )
        // Locator is the last interface bound to an Impl; every binding after it binds a concrete
        // class to itself.
        builder.Bind(generic<Locator>(), null, null).with(
            Provider(
                builder.contextType,
                generic<LocatorImpl>(),
                { LocatorImpl() }
            )
        )
        builder.Bind(generic<Sorter>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Sorter>(),
                { Sorter() }
            )
        )
        // The flow classes from here through Publisher are self-bound providers with no
        // constructor arguments.
        builder.Bind(generic<Coordinator>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Coordinator>(),
                { Coordinator() }
            )
        )
        builder.Bind(generic<Navigator>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Navigator>(),
                { Navigator() }
            )
        )
        builder.Bind(generic<Router>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Router>(),
                { Router() }
            )
        )
        builder.Bind(generic<Launcher>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Launcher>(),
                { Launcher() }
            )
        )
        builder.Bind(generic<Updater>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Updater>(),
                { Updater() }
            )
        )
        // Observer and Publisher get separate fresh instances, so pairing a particular Observer
        // with a particular Publisher must be done by the code that receives them.
        builder.Bind(generic<Observer>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Observer>(),
                { Observer() }
            )
        )
        builder.Bind(generic<Publisher>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Publisher>(),
                { Publisher() }
            )
        )
        // Tracker, Reporter and Counter from the tracking package are each created anew per
        // lookup.
        builder.Bind(generic<Tracker>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Tracker>(),
                { Tracker() }
            )
        )
        // The input classes Listener, Receiver, Recorder and Watcher follow the same self-bound
        // provider pattern.
        builder.Bind(generic<Listener>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Listener>(),
                { Listener() }
            )
        )
        builder.Bind(generic<Receiver>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Receiver>(),
                { Receiver() }
            )
        )
        builder.Bind(generic<Recorder>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Recorder>(),
                { Recorder() }
            )
        )
        builder.Bind(generic<Watcher>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Watcher>(),
                { Watcher() }
            )
        )
        builder.Bind(generic<Reporter>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Reporter>(),
                { Reporter() }
            )
        )
        // Each request for Counter gets a separate instance, so any state one Counter keeps is not
        // visible through another.
        builder.Bind(generic<Counter>(), null, null).with(
            Provider(
                builder.contextType,
                generic<Counter>(),
                { Counter() }
            )
        )
    }
}
