package camera

typealias CanvasSize = geometry.CanvasSize
