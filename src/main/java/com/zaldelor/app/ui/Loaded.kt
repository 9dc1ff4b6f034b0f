package com.zaldelor.app.ui

import org.json.JSONObject

/** A loaded page payload with loading/error/refresh state. */
class Loaded(val data: JSONObject?, val error: String?, val loading: Boolean, val reload: () -> Unit)
