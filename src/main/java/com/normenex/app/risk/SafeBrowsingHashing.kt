/*
 * Turns a raw URL into Safe Browsing lookup expressions and hashes them. expressions strips tabs,
 * line breaks and the fragment, percent-decodes repeatedly and parses the result with URI. It then
 * canonicalizes host, path and query and pairs every host suffix with every path prefix. create
 * hashes each expression with SHA-256 and keeps both the full digest and its first four bytes,
 * base64-encoded. A non-http(s) scheme, an unparseable URI or an unusable host makes both entry
 * points return null.
 */
package com.normenex.app.risk

import com.google.common.net.InternetDomainName
import java.io.ByteArrayOutputStream
import java.net.IDN
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

/**
 * Canonicalizes URLs for Safe Browsing lookups and produces base64-encoded
 * 4-byte hash prefixes plus full SHA-256 hashes for each expression.
 *
 *  - whitespace removal, fragment stripping, repeated percent-decoding
 *  - dotted-decimal / octal / hex IPv4 normalization
 *  - host suffix expansion capped at five host expressions
 *  - path collapsing for `.`, `..`, and duplicate slashes
 *  - percent-escaping of bytes outside the 33–126 ASCII window, plus `#` and `%`
 */
internal object SafeBrowsingHashing {

    /**
     * Uppercase hex digits for percentEscape, so escapes come out as %2F and never as %2f.
     */
    private const val HEX = "0123456789ABCDEF"

    /**
     * Returns null exactly when expressions does, and the sets collapse digests that repeat across
     * expressions.
     */
    fun create(rawUrl: String): SafeBrowsingUrlHashes? {
        val expressions = expressions(rawUrl) ?: return null
        val encoder = Base64.getEncoder()
        val fullHashes = mutableSetOf<String>()
        val hashPrefixes = mutableSetOf<String>()
        expressions.forEach { expression ->
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(expression.toByteArray(StandardCharsets.UTF_8))
            fullHashes += encoder.encodeToString(digest)
            // The prefix is the first four digest bytes, which base64 encodes as eight characters
            // ending in ==.
            hashPrefixes += encoder.encodeToString(digest.copyOfRange(0, 4))
        }
        return SafeBrowsingUrlHashes(hashPrefixes = hashPrefixes, fullHashes = fullHashes)
    }

    /**
     * Expands [rawUrl] into the full set of look-up expressions to hash.
     * Returns `null` when the input is not an http(s) URL with a usable host.
     */
    internal fun expressions(rawUrl: String): List<String>? {
        val stripped = rawUrl.filter { it != '\t' && it != '\r' && it != '\n' }
            .trim()
            .substringBefore('#')

        var decoded = stripped
        // Up to 16 passes undo nested escapes such as %2541 → %41 → A, and once a pass changes
        // nothing the later passes leave the value as it is.
        repeat(16) {
            val next = percentDecodeOnce(decoded)
            if (next != decoded) decoded = next
        }

        // Characters that URI rejects (spaces, controls, a bare '%', quotes and the like) are
        // escaped for the parse only; path and query are decoded again before canonicalization.
        val parseable = decoded.replace(Regex("""[\x00-\x20\x7F"%<>\\^`{|}]""")) { "%%%02X".format(it.value[0].code) }
        val uri = runCatching { URI(parseable) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return null
        if (scheme !in setOf("http", "https")) return null

        val authority = uri.rawAuthority ?: return null
        // When URI cannot extract a server host, the host is taken from the authority text after
        // any user info, keeping a bracketed IPv6 literal whole and otherwise cutting off the
        // port.
        val rawHost = uri.host ?: authority.substringAfterLast('@').let { candidate ->
            if (candidate.startsWith("[")) "${candidate.substringBefore(']')}]" else candidate.substringBefore(':')
        }
        val host = canonicalHost(rawHost) ?: return null
        // The raw path and query still carry the escapes added only for parsing, so they are
        // decoded once more, then canonicalized and re-escaped.
        val path = percentEscape(canonicalPath(percentDecodeOnce(uri.rawPath ?: "")))
        val query = uri.rawQuery?.let { percentEscape(percentDecodeOnce(it)) }

        val hosts = hostExpressions(host)
        val paths = pathExpressions(path, query)
        // There are at most 5 hosts × 6 paths, so take(30) can never drop a distinct combination.
        return hosts.flatMap { hostExpression -> paths.map { pathExpression -> hostExpression + pathExpression } }
            .distinct()
            .take(30)
    }

    private fun canonicalHost(rawHost: String): String? {
        var host = rawHost.trim().trim('.')
        host = host.replace(Regex("""\.{2,}"""), ".")
        host = host.lowercase(Locale.US)
        if (host.isBlank()) return null

        // Numeric hosts return in dotted-decimal form and bracketed IPv6 is kept verbatim.
        // Anything else goes through IDNA, where a STD3 violation throws and yields null.
        normalizeIpv4(host)?.let { return it }
        if (host.startsWith("[") && host.endsWith("]")) return host

        return runCatching { IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES) }
            .getOrNull()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotBlank() }
    }

    private fun canonicalPath(rawPath: String): String {
        val input = rawPath.ifBlank { "/" }
        // The trailing slash is recorded before splitting because split loses it. "/a/./b/../c/"
        // keeps components a and c and becomes "/a/c/", and a ".." at root is dropped.
        val trailingSlash =
            input.endsWith('/') || input.endsWith("/.") || input.endsWith("/..")
        val components = ArrayDeque<String>()
        input.split('/').forEach { component ->
            when (component) {
                "", "." -> Unit
                ".." -> if (components.isNotEmpty()) components.removeLast()
                else -> components.addLast(component)
            }
        }
        return buildString {
            append('/')
            append(components.joinToString("/"))
            if (trailingSlash && components.isNotEmpty()) append('/')
        }
    }

    private fun hostExpressions(host: String): List<String> {
        // IP literals get no suffix expansion.
        if (host.startsWith("[") || normalizeIpv4(host) != null) return listOf(host)

        val labels = host.split('.')
        // A host that is not under a known public suffix, or that Guava rejects, yields only
        // itself.
        val topPrivateDomain = runCatching {
            InternetDomainName.from(host)
                .takeIf { it.isUnderPublicSuffix }
                ?.topPrivateDomain()
                ?.toString()
        }.getOrNull() ?: return listOf(host)

        // For a.b.c.example.com, which has 5 labels and the private domain example.com, counts
        // 1..3 add b.c.example.com, c.example.com and example.com after the full host.
        val minLabels = maxOf(1, labels.size - 5)
        val maxLabels = labels.size - topPrivateDomain.split('.').size
        return buildList {
            add(host)
            for (count in minLabels..maxLabels) add(labels.drop(count).joinToString("."))
        }.distinct().take(5)
    }

    /**
     * /1/2.html with query param=1 yields /1/2.html?param=1, /1/2.html, / and /1/. The last
     * segment becomes a directory prefix only when the path ends in a slash, and at most four
     * segments are used.
     */
    private fun pathExpressions(path: String, query: String?): List<String> = buildList {
        if (query != null) add("$path?$query")
        add(path)
        add("/")
        val segments = path.removePrefix("/").split('/').filter { it.isNotEmpty() }
        var prefix = "/"
        segments.take(4).forEachIndexed { index, segment ->
            if (index < segments.lastIndex || path.endsWith('/')) {
                prefix += "$segment/"
                add(prefix)
            }
        }
    }.distinct().take(6)

    private fun percentDecodeOnce(value: String): String {
        val bytes = ByteArrayOutputStream()
        var index = 0
        var changed = false
        while (index < value.length) {
            // A % not followed by a valid hex pair is copied as itself.
            if (value[index] == '%' && index + 2 < value.length) {
                val hexByte = value.substring(index + 1, index + 3).toIntOrNull(16)
                if (hexByte != null) {
                    // Decoded bytes stay raw until the end and are read back as UTF-8, so %C3%A9
                    // becomes é.
                    bytes.write(hexByte)
                    changed = true
                    index += 3
                    continue
                }
            }
            bytes.write(value[index].toString().toByteArray(StandardCharsets.UTF_8))
            index++
        }
        return if (changed) String(bytes.toByteArray(), StandardCharsets.UTF_8) else value
    }

    private fun percentEscape(value: String): String = buildString {
        value.toByteArray(StandardCharsets.UTF_8).forEach { byte ->
            val unsigned = byte.toInt() and 0xff
            // Each UTF-8 byte at or below space or at or above DEL is escaped, as are # and %, so
            // a space becomes %20 and é becomes %C3%A9.
            if (unsigned <= 32 || unsigned >= 127 || unsigned == '#'.code || unsigned == '%'.code) {
                append('%')
                append(HEX[unsigned ushr 4])
                append(HEX[unsigned and 0x0f])
            } else {
                append(unsigned.toChar())
            }
        }
    }

    private fun normalizeIpv4(host: String): String? {
        val parts = host.split('.')
        // One to four non-empty parts are accepted, which admits shorthand forms such as 127.1.
        if (parts.size !in 1..4 || parts.any { it.isBlank() }) return null

        val values = parts.map { part ->
            val radix = when {
                part.startsWith("0x", ignoreCase = true) -> 16
                // A 0x prefix means hex and a leading 0 means octal, so 0x10 is 16 and 010 is 8,
                // while a bare 0 stays decimal.
                part.length > 1 && part.startsWith('0') -> 8
                else -> 10
            }
            val digits = when (radix) {
                8 -> part.drop(1).ifBlank { "0" }
                16 -> part.drop(2)
                else -> part
            }
            digits.toLongOrNull(radix) ?: return null
        }

        // With fewer than four parts, the last value fills the remaining low bytes, so 0x7f.1
        // gives (127 shl 24) or 1, printed as 127.0.0.1.
        val address = when (values.size) {
            1 -> values[0].takeIf { it <= 0xffff_ffffL }
            2 -> if (values[0] <= 0xff && values[1] <= 0x00ff_ffffL) {
                (values[0] shl 24) or values[1]
            } else null
            3 -> if (values[0] <= 0xff && values[1] <= 0xff && values[2] <= 0xffff) {
                (values[0] shl 24) or (values[1] shl 16) or values[2]
            } else null
            4 -> if (values.all { it <= 0xff }) {
                (values[0] shl 24) or (values[1] shl 16) or (values[2] shl 8) or values[3]
            } else null
            else -> null
        } ?: return null

        // Each shift extracts one octet, most significant first.
        return listOf(24, 16, 8, 0).joinToString(".") { shift ->
            ((address shr shift) and 0xffL).toString()
        }
    }
}
