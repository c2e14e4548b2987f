/*
 * Pins down SafeBrowsingHashing's URL canonicalization and hashing. expressions turns a URL into
 * host/path strings, and create hashes them with SHA-256 into Base64 full hashes and 4-byte
 * prefixes, which are checked here against MessageDigest directly.
 */
package com.normenex.app.risk

import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SafeBrowsingHashingTest {
    @Test
    fun hostsAreCanonicalized() {
        assertEquals(
            listOf("www.example.com/a", "www.example.com/", "example.com/a", "example.com/"),
            SafeBrowsingHashing.expressions("http://WWW..Example...com./a"),
        )
        // Hex and leading-zero parts are read as numbers, and a single number is split into bytes:
        // 3279880203 = 195·2^24 + 127·2^16 + 11. A non-HTTP scheme gives null.
        assertEquals(listOf("127.0.0.1/"), SafeBrowsingHashing.expressions("http://0x7F.0.0.01/"))
        assertEquals(listOf("195.127.0.11/"), SafeBrowsingHashing.expressions("http://3279880203/"))
        assertNull(SafeBrowsingHashing.expressions("ftp://example.com/"))
    }

    @Test
    fun pathsAreCollapsedAndExpandedIntoPrefixes() {
        // Dot segments and double slashes collapse and the fragment is dropped. The full path with
        // query comes first, then the path without query, then the root and growing path prefixes.
        assertEquals(
            listOf("a.example.com/c/d/e?q=1", "a.example.com/c/d/e", "a.example.com/", "a.example.com/c/", "a.example.com/c/d/"),
            SafeBrowsingHashing.expressions("http://a.example.com/b/../c/./d//e?q=1#frag")?.take(5),
        )
        // An encoded space or quote is decoded, then escaped again; the URL still gets its hashes.
        assertEquals(
            listOf("example.com/track%20id?q=\"a\"", "example.com/track%20id", "example.com/"),
            SafeBrowsingHashing.expressions("https://example.com/track%20id?q=%22a%22"),
        )
    }

    @Test
    fun hashesAreSha256OfEachExpressionWithFourBytePrefixes() {
        val hashes = SafeBrowsingHashing.create("https://cj-logistics-delivery.top/track")!!
        val digest = MessageDigest.getInstance("SHA-256").digest("cj-logistics-delivery.top/".toByteArray())
        assertTrue(Base64.getEncoder().encodeToString(digest) in hashes.fullHashes)
        assertTrue(Base64.getEncoder().encodeToString(digest.copyOf(4)) in hashes.hashPrefixes)
        // This URL gives two expressions, host/track and host/, so there are two prefixes.
        assertEquals(2, hashes.hashPrefixes.size)
    }
}
