/*
 * Orders item movement rows by date with the oldest first, using compareValues on the date field.
 */
package com.fenlalor.storesystem.data.local

import com.fenlalor.storesystem.data.model.ItemMovementRow

class ItemMovementDateComparator : Comparator<ItemMovementRow> {
    override fun compare(a: ItemMovementRow, b: ItemMovementRow): Int {
        return compareValues(a.date, b.date)
    }
}
