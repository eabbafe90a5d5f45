package resources

import com.lordabex.onboarding.R

/** The onboarding SDK's layouts that its activities set by id. */
object LayoutIds {
    val permissionsLayout = R.layout.activity_permissions
    val activity_tutorial = R.layout.activity_tutorial
}

/** The onboarding SDK's strings that its activities read by id. */
object StringIds {
    val biometry_tutorial_instructions = R.string.biometry_tutorial_instructions
    val biometry_tutorial_instructions_bold = R.string.biometry_tutorial_instructions_bold
    val biometry_tutorial_instructions_light = R.string.biometry_tutorial_instructions_light
    val biometry_tutorial_instructions_medium = R.string.biometry_tutorial_instructions_medium
    val biometry_tutorial_instructions_clear = R.string.biometry_tutorial_instructions_clear
}

/** The onboarding SDK's views that its activities look up by id. */
object ViewIds {
    val subtitleTextView = R.id.subtitleTextView
    val instructionsRecyclerView = R.id.instructionsRecyclerView
}
