package registration

import navigation.NavCommand

/** The registration was left before it was completed. */
fun registrationClosedResult(): (String) -> NavCommand = { base -> NavCommand("$base/registration?result=closed") }

/** The registration's card step was completed. */
fun registrationCompletedResult(): (String) -> NavCommand = { base -> NavCommand("$base/registration?result=completed") }
