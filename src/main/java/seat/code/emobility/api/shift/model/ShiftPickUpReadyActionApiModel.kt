/*
 * Builds a JSON:API ready-step command resource whose only payload is its id, set to a shift step
 * id.
 */
package seat.code.emobility.api.shift.model

import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "ready-shift-step-commands")
class ShiftPickUpReadyActionApiModel private constructor() : JsonApiResource() {

    companion object {
        /**
         * The constructor is private, so this factory is the only way to create one, and it always
         * sets the id.
         */
        fun newInstance(stepId: String): ShiftPickUpReadyActionApiModel {
            val pickUpReadyActionApiModel = ShiftPickUpReadyActionApiModel()
            pickUpReadyActionApiModel.id = stepId
            return pickUpReadyActionApiModel
        }
    }

}
