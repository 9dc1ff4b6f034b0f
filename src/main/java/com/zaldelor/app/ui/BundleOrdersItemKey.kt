/*
 * Turns a per-item key function into a lookup by position in the given list.
 */
package com.zaldelor.app.ui

internal class BundleOrdersItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
