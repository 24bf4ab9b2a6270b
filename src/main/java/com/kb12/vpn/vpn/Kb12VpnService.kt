package com.kb12.vpn.vpn

import android.net.VpnService

class Kb12VpnService : VpnService()
