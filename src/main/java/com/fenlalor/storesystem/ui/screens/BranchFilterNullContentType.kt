/*
 * Yields null as the content type for any argument it receives.
 */
package com.fenlalor.storesystem.ui.screens

internal val BranchFilterNullContentType: (Any?) -> Any? = { null }
