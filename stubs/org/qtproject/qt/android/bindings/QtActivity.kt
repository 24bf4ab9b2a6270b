// Stand-in for Qt for Android's QtActivity (served by no registry): the plain Activity that
// Kb12Activity builds on; the Qt UI itself is played by com.kb12.stubs.Kb12Console.
package org.qtproject.qt.android.bindings

import android.app.Activity

open class QtActivity : Activity()
