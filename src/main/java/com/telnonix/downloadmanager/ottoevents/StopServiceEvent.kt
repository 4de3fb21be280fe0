/*
 * Event asking to stop a service, carrying a single boolean flag.
 */
package com.telnonix.downloadmanager.ottoevents

data class StopServiceEvent(val boolean: Boolean)
