package common

typealias SelfieCaptureRequest = core.SelfieCameraConfig
