/*
 * Stores the chosen project and service ids in private shared preferences, and each write is
 * applied asynchronously.
 */
package seat.code.emobility.projectselector.data

import android.content.Context

/** The current project and service, kept on the device. */
class ProjectSelection(context: Context) {
    private val preferences = context.getSharedPreferences("project_selection", Context.MODE_PRIVATE)

    /**
     * Setting a project, even the same one or null, removes the stored service in the same edit,
     * so an old service is not kept under a new project.
     */
    var projectId: String?
        get() = preferences.getString(PROJECT, null)
        set(value) = preferences.edit().putString(PROJECT, value).remove(SERVICE).apply()

    var serviceId: String?
        get() = preferences.getString(SERVICE, null)
        set(value) = preferences.edit().putString(SERVICE, value).apply()

    private companion object {
        const val PROJECT = "project"
        const val SERVICE = "service"
    }
}
