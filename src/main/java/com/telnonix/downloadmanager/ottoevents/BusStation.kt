/*
 * Holds one process-wide Otto bus shared by every poster and subscriber.
 */
package com.telnonix.downloadmanager.ottoevents

import com.squareup.otto.Bus

class BusStation {

    companion object {
        private val busStation = Bus()

        val bus: Bus
            get() = busStation
    }

}
