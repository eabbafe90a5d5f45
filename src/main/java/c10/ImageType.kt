package c10

/** Which copy of a picture a file holds: the camera's own (SOURCE) or the scaled one sent on (SCALED). */
enum class ImageType { SOURCE, SCALED }
