package app.unpair.ui

import base.SingleFragmentActivity

/** Shows the motorcycle unpairing screen. */
class UnpairMotorcycleActivity : SingleFragmentActivity() {
    override fun createFragment() = UnpairMotorcycleFragment.create()
}
