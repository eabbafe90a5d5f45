package graphics

typealias CanvasSize = geometry.CanvasSize
