/*
 * Receives status changes and log lines; instances are passed in through setCallbacks.
 */
package com.kb12.vpn

interface VpnCallbacks {
    fun onStatusChanged(status: Int, message: String)
    fun onLog(line: String)
}
