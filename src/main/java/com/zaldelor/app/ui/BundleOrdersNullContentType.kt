/*
 * Content-type function that ignores its item and always returns null.
 */
package com.zaldelor.app.ui

internal object BundleOrdersNullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
