/*
 * Maps every index of items to a null content type.
 */
package com.bralalix.latenotif.ui

class ItemContentTypeFunction(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Every item shares the default (null) content type
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here, before null is returned.
        items[index]
        return null
    }
}
