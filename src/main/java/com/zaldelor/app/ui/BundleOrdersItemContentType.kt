package com.zaldelor.app.ui

internal class BundleOrdersItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (@ParameterName(name = "index") Int) -> Any? {
    /**
     * Same lookup as the key: an index outside items throws before contentType runs.
     */
    override operator fun invoke(index: Int): Any? {
        val result = contentType(
            items.get(index)
        )
        return result
    }
}
