package imageutils

typealias FrameUtils = frames.FrameUtils
