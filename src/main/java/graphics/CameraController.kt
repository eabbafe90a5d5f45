package graphics

/** The selfie oval over the camera preview. */
typealias CameraController = camera.SelfieCapturer
