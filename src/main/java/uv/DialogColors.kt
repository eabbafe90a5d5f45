package uv

import androidx.annotation.ColorRes
import seat.code.emobility.R

/** Tints of the parking photo dialogs' icons. */
enum class DialogColors(@ColorRes val color: Int) {
    PRIMARY(R.color.ride_primary)
}
