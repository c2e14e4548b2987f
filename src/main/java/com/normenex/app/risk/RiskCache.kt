package com.normenex.app.risk

import java.util.concurrent.ConcurrentHashMap

/**
 * Entries live for 120000 ms (two minutes). Each entry is handed out at most once.
 */
object RiskCache {
    private const val TTL_MS = 120_000L
    private val entries = ConcurrentHashMap<String, Entry>()

    fun put(notificationKey: String, sourcePackage: String, result: RiskResult) {
        prune()
        entries[notificationKey] = Entry(
            sourcePackage = sourcePackage,
            createdAt = System.currentTimeMillis(),
            result = result,
        )
    }

    fun take(notificationKey: String, sourcePackage: String): RiskResult? {
        prune()
        // An exact key match wins and is removed.
        entries.remove(notificationKey)?.let { return it.result }

        // Otherwise fall back to the newest entry from the same source package.
        val matching = entries
            .filterValues { it.sourcePackage == sourcePackage }
            .maxByOrNull { it.value.createdAt } ?: return null
        // Only the caller whose remove takes the entry gets it, so a result is handed out once.
        return entries.remove(matching.key)?.result
    }

    fun clear() {
        entries.clear()
    }

    /**
     * There is no background timer. Expired entries are dropped only when put or take runs.
     */
    private fun prune() {
        val threshold = System.currentTimeMillis() - TTL_MS
        entries.entries.removeIf { it.value.createdAt < threshold }
    }

    private data class Entry(
        val sourcePackage: String,
        val createdAt: Long,
        val result: RiskResult,
    )
}
