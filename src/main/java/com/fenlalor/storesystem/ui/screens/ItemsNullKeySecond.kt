/*
 * A second function object that returns null for any argument.
 */
package com.fenlalor.storesystem.ui.screens

private object ItemsNullKeySecond : (Any?) -> Nothing? { override fun invoke(o: Any?): Nothing? = null }
