package com.lordabex.onboarding.activities.document

/**
 * Action that does nothing.
 */
internal object NoOpAction: () -> Unit {
    /**
     * Has no effect; as an object, a single instance serves every caller.
     */
    override fun invoke() : Unit {
        doNothing()
    }
    fun doNothing() {}
}
