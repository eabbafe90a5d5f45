package U3

typealias FrameMetadata = frames.FrameMetadata
typealias FrameUtils = frames.FrameUtils
