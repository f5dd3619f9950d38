/*
 * A function object that returns null for any argument it gets.
 */
package com.fenlalor.storesystem.ui.screens

private object ItemsNullKey : (Any?) -> Nothing? { override fun invoke(o: Any?): Nothing? = null }
