/*
 * Holds one product's name with its quantity sold and revenue, both as Double.
 */
package com.fenlalor.storesystem.data.model

data class TopProductStat(val name: String, val qtySold: Double, val revenue: Double)
