/*
 * Describes one requested test suite run: its status, progress through the steps (six by default),
 * results and an optional error.
 */
package com.gallenex.app.data.model

import com.google.firebase.Timestamp

data class TestSuiteCommand(
    val requestedAt: Timestamp,
    val status: TestSuiteStatus,
    val currentStep: Int = 0,
    val totalSteps: Int = 6,
    val results: List<TestSuiteResult> = emptyList(),
    val error: String? = null,
)
