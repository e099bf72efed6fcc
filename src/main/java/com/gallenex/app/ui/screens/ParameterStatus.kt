package com.gallenex.app.ui.screens

/**
 * Parameter status display info
 */
data class ParameterStatus(
    val level: StatusLevel,
    val title: String,
    val description: String,
    val solution: String
)
