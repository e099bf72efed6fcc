/*
 * Lists the lifecycle states of a test suite and converts them to and from lowercase text.
 */
package com.gallenex.app.data.model

enum class TestSuiteStatus {
    PENDING,
    RUNNING,
    COMPLETED,
    ERROR;
    
    override fun toString(): String {
        return name.lowercase()
    }
    
    companion object {
        fun fromString(value: String): TestSuiteStatus {
            // Matching ignores case, so "Completed" gives COMPLETED; unknown text falls back to
            // PENDING instead of throwing.
            return when (value.lowercase()) {
                "pending" -> PENDING
                "running" -> RUNNING
                "completed" -> COMPLETED
                "error" -> ERROR
                else -> PENDING
            }
        }
    }
}
