/*
 * Pairs one signal's label with its integer score; RiskResult keeps a list of these.
 */
package com.normenex.app.risk

data class RiskSignal(val label: String, val score: Int)
