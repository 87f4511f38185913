/*
 * Checks that the launched activity's bridge carries the Updates plugin and that a status call
 * made before any check has run reports no update.
 */
package com.obmevex.shoppulse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startsWithUpdatesOnItsBridge() {
        assertNotNull(activity.bridge.getPlugin("Updates"))
        val reply = call("getPeriodicStatus")
        assertEquals(true, reply.getBoolean("success"))
        assertEquals(false, reply.getJSONObject("data").getBoolean("updateAvailable"))
    }
}
