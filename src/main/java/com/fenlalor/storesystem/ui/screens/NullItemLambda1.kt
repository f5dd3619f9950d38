/*
 * Ignores its argument and always returns null, whatever it is given.
 */
package com.fenlalor.storesystem.ui.screens

object NullItemLambda1 : (Any?) -> Nothing? { override fun invoke(p1: Any?) = null }
