/*
 * Shows the selfie-capture tutorial. onCreate fills a subtitle whose last part is bold and lists
 * three instruction strings in a RecyclerView. The screen closes through one of two exits.
 * onFinishTutorial dispatches SelfieCaptureReadyPressed and returns RESULT_OK. onTutorialBack,
 * onBackPressed and cancelTutorial dispatch SelfieCaptureReadyCanceled and return RESULT_CANCELED.
 * Both exits hand back the intent that started the activity and then finish it.
 */
package com.lordabex.onboarding.ui.view.tutorial

import adapters.InstructionsAdapter
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds
import events.EventDispatcher
import events.EventDispatcherProvider
import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.events.new_.selfiecapture.action.SelfieCaptureReadyCanceled
import com.lordabex.onboarding.events.new_.selfiecapture.action.SelfieCaptureReadyPressed

class TutorialActivity : AppCompatActivity()
{
    val views = mutableMapOf<Int, View>()

    /**
     * Stays null until onCreate fetches it. Because the exits call it through ?., an exit taken
     * before then skips the event but still sets the result and finishes.
     */
    private var eventDispatcher: EventDispatcher? = null
    private var instructions: List<String>? = null

    /**
     * The View parameter matches the signature Android needs for an android:onClick handler, even
     * though it is not used.
     */
    fun onTutorialBack(view: View) {
        cancelTutorial()
    }

    override fun onBackPressed() {
        cancelTutorial()
    }

    fun onFinishTutorial(view: View) {
        eventDispatcher?.dispatch(SelfieCaptureReadyPressed())
        
        // Passing the activity's own launching intent as result data gives the caller back the
        // extras it sent in.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun cancelTutorial() {
        eventDispatcher?.dispatch(SelfieCaptureReadyCanceled())
        
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_tutorial)
        // Stops a touch outside a dialog-styled window from closing the screen without going
        // through cancelTutorial and its event.
        setFinishOnTouchOutside(false)

        eventDispatcher = EventDispatcherProvider.get()

        val baseText = getString(StringIds.biometry_tutorial_instructions)
        val boldText = getString(StringIds.biometry_tutorial_instructions_bold)
        instructions = listOf(
            getString(StringIds.biometry_tutorial_instructions_light),
            getString(StringIds.biometry_tutorial_instructions_medium),
            getString(StringIds.biometry_tutorial_instructions_clear)
        )

        val textView = findViewById<TextView>(ViewIds.subtitleTextView)
        val stringBuilder = SpannableStringBuilder()
        stringBuilder.append("$baseText ")
        // The bold span starts after the base text and its trailing space. For example, "Tap" then
        // "here" gives "Tap " with length 4, so the span covers indexes 4 to 8.
        val start = stringBuilder.length
        stringBuilder.append(boldText)
        val end = stringBuilder.length
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span from turning bold.
        stringBuilder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = stringBuilder

        val instructionsRecyclerView = findViewById<RecyclerView>(ViewIds.instructionsRecyclerView)
        instructionsRecyclerView.layoutManager = LinearLayoutManager(this)
        // instructions is assigned a few lines above, so the !! cannot fail here.
        instructionsRecyclerView.adapter = InstructionsAdapter(instructions!!)
    }
}
