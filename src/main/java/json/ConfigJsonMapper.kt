package json

import com.google.gson.Gson

/** Reads and writes the SDK's configuration objects as JSON. */
class ConfigJsonMapper {
    fun <T> read(json: String?, type: Class<T>): T? = Gson().fromJson(json, type)

    fun write(value: Any?): String = Gson().toJson(value)
}
