package common

typealias OnboardingResultBuilder = core.CaptureResultBuilder
