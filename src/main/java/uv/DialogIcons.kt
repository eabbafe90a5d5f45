package uv

import androidx.annotation.DrawableRes
import seat.code.emobility.R

/** Icons of the parking photo dialogs. */
enum class DialogIcons(@DrawableRes val drawable: Int) {
    INFO(R.drawable.ic_info),
    CAMERA(R.drawable.ic_camera),
    ERROR(R.drawable.ic_generic_error)
}
