package json

import com.squareup.moshi.Json

/** The wire name of a JSON:API attribute. */
typealias JsonName = Json

typealias ApiField = Json
