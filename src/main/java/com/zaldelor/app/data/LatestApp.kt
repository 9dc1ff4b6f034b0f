package com.zaldelor.app.data

/** What the server says is the newest version of the app. */
data class LatestApp(
    val version: String,
    val versionCode: Int,
    val notes: String?,
    val downloadPage: String,
)
