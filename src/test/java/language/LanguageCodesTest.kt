/*
 * Checks that LanguageCodes gives 55 codes with "en" first, and that each call returns a new
 * array, so a caller's change never leaks.
 */
package language

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class LanguageCodesTest {
    @Test
    fun eachCallReturnsAFreshArrayOfTheCodes() {
        val codes = LanguageCodes()
        assertEquals(55, codes.size)
        assertEquals("en", codes[0])
        codes[0] = "xx"
        assertNotSame(codes, LanguageCodes())
        assertEquals("en", LanguageCodes()[0])
    }
}
