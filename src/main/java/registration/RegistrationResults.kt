package registration

import navigation.NavCommand
import navigation.ResultAction

/** The registration was left before it was completed. */
fun registrationClosedResult(): (String) -> ResultAction = { base -> NavCommand("$base/registration?result=closed") }

/** The registration's card step was completed. */
fun registrationCompletedResult(): (String) -> ResultAction = { base -> NavCommand("$base/registration?result=completed") }
