package uv

import seat.code.emobility.R

/** Layout ids of the parking photo screen. */
object FragmentLayout {
    val PARKING_IMAGE = R.layout.parking_image
}
