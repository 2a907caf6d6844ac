/*
 * Checks that MapBasedStringExpander accepts both the ${NAME} and $(NAME) forms, expands ${/} to
 * File.separator, leaves unknown names as written, and returns null for null from expand.
 */
package com.raldanor.util

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MapBasedStringExpanderTest {
    @Test
    fun expandsKnownNamesAndKeepsUnknownOnes() {
        val expander = MapBasedStringExpander(mapOf("EF_ROOT" to "/opt/ef", "APP" to "demo"))
        assertEquals("/opt/ef/lib/demo.xml", expander.expandNotNull("\${EF_ROOT}/lib/\${APP}.xml"))
        assertEquals("/opt/ef${File.separator}x", expander.expandNotNull("$(EF_ROOT)\${/}x"))
        assertEquals("\${NOPE}/x", expander.expandNotNull("\${NOPE}/x"))
        assertNull(expander.expand(null))
    }
}
