/*
 * Lists the temporary durations, each with a French display label.
 */
package com.bralalix.latenotif.data

enum class TemporaryChoice(val label: String) {
    HOURS_24("24 h"), HOURS_48("48 h"), UNTIL_SUNDAY("Jusqu'à dimanche"), WEEK("1 semaine")
}
