/*
 * A command resource that carries only an id, the pass to buy. The private constructor leaves
 * create as the only way to build one.
 */
package seat.code.emobility.api.purchases.model

import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "purchase-pass-commands")
class PurchasePassCommandApiModel private constructor() : JsonApiResource() {

    companion object {
        fun create(passId: String) = PurchasePassCommandApiModel().apply {
            id = passId
        }
    }
}
