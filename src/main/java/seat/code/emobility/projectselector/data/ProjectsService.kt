/*
 * Retrofit endpoints that list the projects and one project's services, decoded into JSON:API
 * resource models whose name defaults to an empty string.
 */
package seat.code.emobility.projectselector.data

import jsonapi.JsonApiResource
import jsonapi.JsonApiType
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/** The projects the user can ride in and the services of each. */
interface ProjectsService {
    @GET("/api/projects")
    fun getProjects(): Call<List<ProjectApiModel>>

    @GET("/api/projects/{id}/services")
    fun getServices(@Path("id") projectId: String): Call<List<ProjectServiceApiModel>>
}

/**
 * The id used by the selector fragments is not declared here; it comes from JsonApiResource.
 */
@JsonApiType(type = "projects")
data class ProjectApiModel(val name: String = "") : JsonApiResource()

@JsonApiType(type = "services")
data class ProjectServiceApiModel(val name: String = "") : JsonApiResource()
