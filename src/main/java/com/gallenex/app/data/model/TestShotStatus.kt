/*
 * Lists test-shot states, which are written and parsed as lowercase names.
 */
package com.gallenex.app.data.model

enum class TestShotStatus {
    PENDING,
    COMPLETED,
    ERROR;

    override fun toString(): String = name.lowercase()

    companion object {
        // Matching ignores case, so "ERROR" parses to ERROR; any unknown text falls back to
        // PENDING.
        fun fromString(value: String): TestShotStatus {
            return when (value.lowercase()) {
                "pending" -> PENDING
                "completed" -> COMPLETED
                "error" -> ERROR
                else -> PENDING
            }
        }
    }
}
