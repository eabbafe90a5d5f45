package process

typealias SelfieProcessType = steps.OnboardingStep

object SelfieProcessTypes {
    fun fromName(name: String): SelfieProcessType = steps.OnboardingStep.valueOf(name)
}
