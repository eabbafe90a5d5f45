/*
 * Checks that a YamlException's text names its location, and prints null there when no location
 * was given.
 */
package com.charleskorn.kaml

import org.junit.Assert.assertEquals
import org.junit.Test

class YamlExceptionTest {
    @Test
    fun describesWhereTheErrorIs() {
        assertEquals("YamlException at Location(line=3, column=7): bad indent", YamlException("bad indent", Location(3, 7)).toString())
        assertEquals("YamlException at null: bad indent", YamlException("bad indent").toString())
    }
}
