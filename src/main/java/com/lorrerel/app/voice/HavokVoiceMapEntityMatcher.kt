/*
 * Scores a spoken name against candidate titles after compacting both, in tiers: exact match,
 * containment, then word overlap. bestMatch keeps the value of the highest-scoring title.
 */
package com.lorrerel.app.voice

/**
 * Casa o nome falado com uma lista de candidatos.
 */
object HavokVoiceMapEntityMatcher {

    fun score(query: String, candidate: String): Int {
        val q = HavokVoiceTextNormalizer.compact(query)
        val c = HavokVoiceTextNormalizer.compact(candidate)
        if (q.isEmpty() || c.isEmpty()) return 0
        // Within each tier, longer matches score higher. For example, equal five-character strings
        // score 1005.
        if (q == c) return 1000 + c.length
        if (c.contains(q)) return 700 + q.length
        // The length check keeps tiny candidates, such as a two-letter title, from matching just
        // by appearing inside the query.
        if (q.contains(c) && c.length >= 3) return 600 + c.length
        val qTokens = q.split(' ').filter { it.length >= 2 }
        val cTokens = c.split(' ').filter { it.length >= 2 }
        if (qTokens.isEmpty()) return 0
        // If the compacted texts were "base norte" and "base sul", only "base" overlaps, giving
        // 120*1+2 = 122.
        val overlap = qTokens.count { qw ->
            cTokens.any { cw -> cw == qw || cw.contains(qw) || qw.contains(cw) }
        }
        if (overlap > 0) return 120 * overlap + qTokens.size
        return 0
    }

    fun bestMatch(query: String, candidates: List<Pair<String, String>>): String? {
        var bestScore = 0
        var bestValue: String? = null
        for ((title, value) in candidates) {
            val s = score(query, title)
            // The comparison is strict, so on a tie the earlier candidate is kept.
            if (s > bestScore) {
                bestScore = s
                bestValue = value
            }
        }
        // Every positive score is at least 121, so this returns null only when no title scored
        // above zero.
        return if (bestScore >= 120) bestValue else null
    }
}
