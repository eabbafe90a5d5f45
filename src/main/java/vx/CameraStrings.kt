package vx

import seat.code.emobility.R

/** String ids of the camera permission dialog. */
object CameraStrings {
    val CAMERA_PERMISSION_TITLE = R.string.camera_permission_title
    val CAMERA_PERMISSION_SUBTITLE = R.string.camera_permission_subtitle
    val CAMERA_PERMISSION_BUTTON = R.string.camera_permission_button
}
