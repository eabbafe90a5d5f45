package eventbus

typealias Event = analytics.Event
typealias EventDispatcher = events.EventDispatcher
typealias EventDispatcherProvider = events.EventDispatcherProvider
