package seat.code.emobility.api.shift.model

import jsonapi.ApiResource
import jsonapi.ResourceType

@ResourceType(type = "ready-shift-step-commands")
class ShiftPickUpReadyActionApiModel private constructor() : ApiResource() {

    companion object {
        fun newInstance(stepId: String): ShiftPickUpReadyActionApiModel {
            val pickUpReadyActionApiModel = ShiftPickUpReadyActionApiModel()
            pickUpReadyActionApiModel.id = stepId
            return pickUpReadyActionApiModel
        }
    }

}
