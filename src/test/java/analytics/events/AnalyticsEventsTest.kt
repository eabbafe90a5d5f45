/*
 * Checks the params and name suffix of two events. A failure event places its document after a
 * leading space, while a screen event prefixes its screen name and adds no suffix.
 */
package analytics.events

import org.junit.Assert.assertEquals
import org.junit.Test

class AnalyticsEventsTest {
    @Test
    fun failEventNamesItsDocumentInTheSuffix() {
        val event = DocumentFailEvent("Upload", "Driving licence")
        assertEquals(mapOf("Screen" to "Upload", "Result" to "Fail"), event.params)
        assertEquals(" Driving licence", event.nameSuffix())
    }

    @Test
    fun screenEventHasThePrefixAndNoSuffix() {
        val event = RegistrationScreenEvent("Intro")
        assertEquals(mapOf("Screen" to "Registration - Intro"), event.params)
        assertEquals("", event.nameSuffix())
    }
}
