/*
 * Holds one view's IDs, name and token as read from Firestore.
 */
package com.gallenex.app.data.repository

data class ViewData(
    val viewId: String,
    val userId: String,
    val projectId: String,
    val name: String,
    val token: String
)
