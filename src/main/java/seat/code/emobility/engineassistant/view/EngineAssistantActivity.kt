package seat.code.emobility.engineassistant.view

import base.SingleFragmentActivity

/** Shows the engine assistant setting. */
class EngineAssistantActivity : SingleFragmentActivity() {
    override fun createFragment() = EngineAssistantFragment()
}
