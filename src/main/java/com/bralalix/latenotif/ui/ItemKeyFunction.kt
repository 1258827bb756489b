/*
 * Wraps an (index, item) key lambda as an index-only function over items.
 */
package com.bralalix.latenotif.ui

class ItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
