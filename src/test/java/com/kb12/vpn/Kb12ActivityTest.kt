/*
 * Robolectric tests of the activity. The first checks that launching it from the manifest asks for
 * the notification permission. The second runs the profile picker end to end: a profile archive is
 * served through a test content provider and the copied file is checked. Copied paths are observed
 * through ShadowKb12Activity.pickedProfiles, a shared queue that the test clears first.
 */
package com.kb12.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.kb12.stubs.PickerProvider
import com.kb12.stubs.ShadowKb12Activity
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Kb12ActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun startsFromManifestAndAsksForNotifications() {
        assertTrue(RuntimeEnvironment.getApplication() is Kb12Application)
        val activity = Robolectric.buildActivity(Kb12Activity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // The activity uses request code 1001 for the notification permission.
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        assertEquals("KB12 VPN", activity.getString(R.string.vpn_service_notification_title))
    }

    @Test
    fun importCopiesThePickedProfile() {
        ShadowKb12Activity.pickedProfiles.clear()
        Robolectric.setupContentProvider(PickerProvider::class.java, PickerProvider.AUTHORITY)
        val activity = Robolectric.buildActivity(Kb12Activity::class.java).setup().get()
        // A minimal real archive with a server line and a random 32-byte key for today.
        val profile = Profiles.make(tmp.root, mapOf("client.conf" to Profiles.conf("server=127.0.0.1:41000"), Profiles.keyName() to Random.nextBytes(32)))

        Kb12Activity.pickProfile()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Returns the picked document as the picker result. The copy that follows happens off the
        // test thread.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(PickerProvider.document(profile, "conf")))
        // Waits up to 20 s for the asynchronous copy. The file is stored under filesDir/profiles
        // and named after the document, here "conf" with ".tar.gz" added.
        val path = ShadowKb12Activity.pickedProfiles.poll(20, TimeUnit.SECONDS)
        assertEquals(File(activity.filesDir, "profiles/conf.tar.gz").path, path)
        assertArrayEquals(profile.readBytes(), File(path!!).readBytes())

        Kb12Activity.pickProfile()
        // A cancelled pick must deliver no path; one second without an entry in the queue counts
        // as nothing delivered.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(ShadowKb12Activity.pickedProfiles.poll(1, TimeUnit.SECONDS))
    }
}
