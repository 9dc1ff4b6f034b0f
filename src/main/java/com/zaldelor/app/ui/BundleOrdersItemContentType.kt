/*
 * Wraps a per-item content-type function so it can be called with a list index instead.
 */
package com.zaldelor.app.ui

internal class BundleOrdersItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
