package permissiontypes

/** The user's answer to a permission request. */
enum class PermissionResult { GRANTED, DENIED }
