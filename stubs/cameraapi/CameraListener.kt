// STAND-IN: the camera library's listener types (cameraapi); the camera itself is camera.CameraController.
package cameraapi

import android.graphics.Bitmap

/** What the camera reports to its owner. */
interface CameraListener {
    enum class CameraErrorType { OPEN_FAILED, DISCONNECTED }

    fun onPictureTaken(data: ByteArray, hardwareOrientation: Int)
    fun onBitmapReceived(data: Bitmap, hardwareOrientation: Int)
    fun onCameraReady()
    fun onCameraOpened()
    fun onCameraError(errorType: CameraErrorType, errorDescription: String)
}

enum class CameraFacing { BACK_CAMERA, FRONT_CAMERA }
