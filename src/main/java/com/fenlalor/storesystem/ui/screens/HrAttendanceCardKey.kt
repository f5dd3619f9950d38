/*
 * Maps a list index to the key computed from that list item.
 */
package com.fenlalor.storesystem.ui.screens

internal class HrAttendanceCardKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
