package com.gallenex.app.ui.screens

/**
 * Shared do-nothing callback for places that require an action but have none.
 */
private val NoOpAction: () -> Unit = {}
