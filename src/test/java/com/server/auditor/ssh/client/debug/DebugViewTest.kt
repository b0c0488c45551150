/*
 * Checks the default-argument helper of DebugView against a proxy that records each message passed
 * to showInfoSnackbar.
 */
package com.server.auditor.ssh.client.debug

import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DebugViewTest {
    @Test
    fun showInfoSnackbarDefaults() {
        val shown = mutableListOf<String>()
        // A dynamic proxy stands in for the interface; it records the first argument of
        // showInfoSnackbar and returns null for every method.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DebugView::class.java)) { _, method, args ->
            if (method.name == "showInfoSnackbar") shown.add(args[0] as String)
            null
        } as DebugView
        DebugView.DefaultArgs.showInfoSnackbarDefaults(view, "Saved", 1, null)
        DebugView.DefaultArgs.showInfoSnackbarDefaults(view, "Saved", 2, null)
        // With 1 as the third argument the message becomes an empty string; with 2 "Saved" passes
        // through.
        assertEquals(listOf("", "Saved"), shown)
        // A non-null last argument is refused.
        assertThrows(UnsupportedOperationException::class.java) {
            DebugView.DefaultArgs.showInfoSnackbarDefaults(view, "Saved", 0, Any())
        }
    }
}
