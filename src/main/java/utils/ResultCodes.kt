package utils

import util.RC_ERROR
import util.RC_EXIT_SUCCESS

/** The result code of a screen of the SDK that ends the flow with an error ("onboardingError"). */
object ResultCodes {
    val error = RC_ERROR
}

/** The result code of a screen of the SDK that ends the whole flow successfully. */
object CloseCodes {
    val ok = RC_EXIT_SUCCESS
}
