package q4

typealias CanvasSize = geometry.CanvasSize
