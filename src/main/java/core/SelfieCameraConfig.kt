package core

import android.app.Activity
import client.OnboardingClient
import steps.OnboardingStep

/** What a selfie capture needs: its screen, the client that uploads it and the step it belongs to. */
class SelfieCameraConfig(val activity: Activity, val client: OnboardingClient, val step: OnboardingStep)
