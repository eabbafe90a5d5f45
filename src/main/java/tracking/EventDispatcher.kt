package tracking

typealias EventDispatcher = events.EventDispatcher
typealias EventDispatcherProvider = events.EventDispatcherProvider
