package onboardingsupport

import com.lordabex.onboarding.R

/** The onboarding SDK's layouts that its activities set by id. */
object LayoutIds {
    val permissionsLayout = R.layout.activity_permissions
}
