package com.obtevan.myandroidauto.trips

/** A recorded trip; [id] is the time it started. Each end is named by its position until named. */
data class Trip(val id: Long, var startName: String, var endName: String)
