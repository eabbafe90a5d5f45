/*
 * A Retrofit converter factory. For responses it reads the whole body into a generic JSON tree,
 * takes data, and passes each resource's attributes to the Moshi adapter of the resource type,
 * setting id afterwards. For requests it builds the same document shape from a resource's
 * attributes, id and annotation type.
 */
package jsonapi

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads and writes JSON:API documents for JsonApiResource classes (one resource or a list of them)
 * with Moshi; other types are left to the next converter.
 */
class JsonApiConverterFactory(private val moshi: Moshi) : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // Only List's raw type counts as a list; for List<X>, the first type argument X is used as
        // the resource type.
        val isList = type is ParameterizedType && Types.getRawType(type) == List::class.java
        val resourceType = if (isList) (type as ParameterizedType).actualTypeArguments[0] else type
        // Returning null lets Retrofit try the next converter factory.
        if (!JsonApiResource::class.java.isAssignableFrom(Types.getRawType(resourceType))) return null
        val adapter = moshi.adapter<JsonApiResource>(resourceType)
        return Converter<ResponseBody, Any> { body ->
            val document = body.use { JsonReader.of(it.source()).readJsonValue() } as? Map<*, *>
                ?: throw JsonDataException("Expected a JSON:API document at path $")
            val data = document["data"]
            // For a list, data must be an array, and each element goes through resource().
            if (isList) {
                (data as? List<*> ?: throw JsonDataException("Expected an array at path $.data"))
                    .map { resource(adapter, it) }
            } else {
                resource(adapter, data)
            }
        }
    }

    private fun resource(adapter: com.squareup.moshi.JsonAdapter<JsonApiResource>, data: Any?): JsonApiResource {
        val item = data as? Map<*, *> ?: throw JsonDataException("Expected an object at path $.data")
        // Missing attributes decode as an empty object, so the resource keeps its defaults; id is
        // taken from data.id as text, e.g. "id":"42" gives "42", and no id gives an empty string.
        return adapter.fromJsonValue(item["attributes"] ?: emptyMap<String, Any>())!!.also {
            it.id = item["id"]?.toString().orEmpty()
        }
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        val rawType = Types.getRawType(type)
        if (!JsonApiResource::class.java.isAssignableFrom(rawType)) return null
        val adapter = moshi.adapter<Any>(type)
        // E.g. a resource with id "7" is written as {"data":{"type":<its
        // JsonApiType>,"id":"7","attributes":{...}}}.
        return Converter<Any, RequestBody> { value ->
            val document = mapOf(
                "data" to mapOf(
                    "type" to rawType.getAnnotation(JsonApiType::class.java)?.type,
                    "id" to (value as JsonApiResource).id,
                    "attributes" to adapter.toJsonValue(value)
                )
            )
            moshi.adapter(Any::class.java).toJson(document).toRequestBody(MEDIA_TYPE)
        }
    }

    private companion object {
        val MEDIA_TYPE = "application/vnd.api+json".toMediaType()
    }
}
