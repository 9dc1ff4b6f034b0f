package com.zaldelor.app.data

/** A problem that is safe to show the operator, in plain words. */
class ApiException(message: String, val status: Int = 0) : Exception(message)
