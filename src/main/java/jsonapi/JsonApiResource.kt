package jsonapi

/**
 * The JSON:API type of a resource class, written as "type" of the document's data.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class JsonApiType(val type: String)

/**
 * A JSON:API resource: the subclass's properties are its attributes, id is the resource id.
 */
abstract class JsonApiResource {
    @Transient
    var id: String = ""
}
