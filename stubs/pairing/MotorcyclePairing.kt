/*
 * Stand-in for the phone's Bluetooth pairing with the rented motorcycle, which needs the motorcycle:
 * a simulated motorcycle is paired until the app unpairs it; the state is kept in the app's
 * SharedPreferences, so it lasts across screens.
 */
package pairing

import android.content.Context

class MotorcyclePairing(context: Context) {
    private val preferences = context.getSharedPreferences("motorcycle_pairing", Context.MODE_PRIVATE)

    fun isPaired(): Boolean = preferences.getBoolean(PAIRED, true)

    fun unpair() {
        preferences.edit().putBoolean(PAIRED, false).apply()
    }

    private companion object {
        const val PAIRED = "paired"
    }
}
