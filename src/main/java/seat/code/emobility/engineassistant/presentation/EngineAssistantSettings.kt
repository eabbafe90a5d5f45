package seat.code.emobility.engineassistant.presentation

import android.content.Context
import java.io.IOException

/** Whether the engine assistant is on, kept on the device (off until set). Blocking. */
class EngineAssistantSettings(context: Context) {
    private val preferences = context.getSharedPreferences("engine_assistant", Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = preferences.getBoolean(ENABLED, false)

    fun setEnabled(enabled: Boolean) {
        if (!preferences.edit().putBoolean(ENABLED, enabled).commit()) throw IOException("The setting could not be saved")
    }

    private companion object {
        const val ENABLED = "enabled"
    }
}
