// Stand-in for kb12_core's JNI side of the Qt UI (a Robolectric shadow of Kb12Activity's two
// natives): what the app hands to the UI is queued here, where the Qt UI stand-in (Kb12Console) and
// the tests read it.
package com.kb12.stubs

import com.kb12.vpn.Kb12Activity
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

@Implements(Kb12Activity::class)
class ShadowKb12Activity : ShadowActivity() {
    companion object {
        /** Paths handed to nativeOnProfilePicked. */
        @JvmStatic
        val pickedProfiles = LinkedBlockingQueue<String>()

        /** (status, message) pairs handed to nativeOnVpnStatus. */
        @JvmStatic
        val vpnStatuses = LinkedBlockingQueue<Pair<Int, String>>()

        @Implementation
        @JvmStatic
        fun nativeOnProfilePicked(path: String) {
            pickedProfiles.add(path)
        }

        @Implementation
        @JvmStatic
        fun nativeOnVpnStatus(status: Int, message: String) {
            vpnStatuses.add(status to message)
        }
    }
}
