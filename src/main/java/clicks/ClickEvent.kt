package clicks

typealias ClickEvent = events.ClickEvent
