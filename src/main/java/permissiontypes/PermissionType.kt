package permissiontypes

import android.Manifest

/** The runtime permissions the app asks for. */
enum class PermissionType(val permission: String) { CAMERA_ACCESS(Manifest.permission.CAMERA) }
