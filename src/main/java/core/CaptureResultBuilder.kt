package core

import android.content.Intent
import client.OnboardingClient.OnboardingResponse
import commands.OnboardingCommandResult
import results.OnboardingResult

/**
 * The result intent of a capture screen from the server's answer: "onboardingResult" for the step selector,
 * or "onboardingCommandResult" when the screen was started with onboarding commands.
 */
class CaptureResultBuilder {
    fun build(onboardingCommands: Boolean, response: OnboardingResponse): Intent = Intent().apply {
        if (onboardingCommands) {
            putExtra("onboardingCommandResult", OnboardingCommandResult.CommandResult((response as? OnboardingResponse.Success)?.result?.body))
        } else {
            putExtra("onboardingResult", (response as? OnboardingResponse.Failure)?.let { OnboardingResult.Error(it.error) } ?: OnboardingResult.Success())
        }
    }
}
