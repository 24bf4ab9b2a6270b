package com.kb12.vpn

import android.Manifest
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Kb12ActivityTest {
    @Test
    fun startsFromManifestAndAsksForNotifications() {
        assertTrue(RuntimeEnvironment.getApplication() is Kb12Application)
        val activity = Robolectric.buildActivity(Kb12Activity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        assertEquals("Подключено", activity.getString(R.string.vpn_service_notification_connected))
    }
}
