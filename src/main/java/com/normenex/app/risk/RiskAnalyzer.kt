/*
 * Scores a message for phishing risk by pulling out its links, normalizing each host with ICU IDNA
 * and Guava's public-suffix data, and comparing hosts, link text and keywords against the
 * institutions in OfficialDomainCatalog. analyze collects scored RiskSignals through addDistinct,
 * where official matches score negative and suspicious traits positive. It then clamps the sum to
 * 0..100 and maps it to a level, headline, detail and safe route. analyzeSharedUrls and
 * analyzeResolvedUrl rerun analyze on text whose links are replaced, and the applySafeBrowsing
 * functions adjust an existing RiskResult with an outside verdict. All shared state is read-only:
 * regexes, keyword tables and one IDNA and one SpoofChecker instance.
 */
package com.normenex.app.risk

import com.google.common.net.InternetDomainName
import com.ibm.icu.text.IDNA
import com.ibm.icu.text.SpoofChecker
import java.net.URI
import java.text.Normalizer
import java.util.Locale

object RiskAnalyzer {
    private val urlRegex = Regex("""(?i)(?:https?://|www\.)[^\s<>"]+""")
    /**
     * UTS #46 processing with STD3 rules and bidi and CONTEXTJ checks; problems are recorded in
     * the IDNA.Info passed to each call rather than thrown, and normalizeHost reads them to set
     * invalidIdna.
     */
    private val idna = IDNA.getUTS46Instance(
        IDNA.USE_STD3_RULES or
            IDNA.CHECK_BIDI or
            IDNA.CHECK_CONTEXTJ or
            IDNA.NONTRANSITIONAL_TO_ASCII or
            IDNA.NONTRANSITIONAL_TO_UNICODE,
    )
    /**
     * Only the confusable check is enabled, and only getSkeleton is used: two labels with equal
     * skeletons look alike even when their code points differ.
     */
    private val spoofChecker = SpoofChecker.Builder()
        .setChecks(SpoofChecker.CONFUSABLE)
        .build()
    /**
     * Used as the safe route whenever analyze ends with no institution.
     */
    private val defaultRoute = SafeRoute(
        label = "KISA 118에서 안전하게 확인",
        url = "https://www.kisa.or.kr/118",
        source = "기관을 확실히 식별하지 못해 상담 경로만 제안",
    )

    /**
     * Threat types missing from this map are still stored on the result, but they add no label to
     * the detail text.
     */
    private val THREAT_LABELS = mapOf(
        "SOCIAL_ENGINEERING" to "피싱 사이트",
        "MALWARE" to "악성 소프트웨어",
        "UNWANTED_SOFTWARE" to "원치 않는 소프트웨어",
        "POTENTIALLY_HARMFUL_APPLICATION" to "유해 가능성이 있는 앱",
    )

    /**
     * All keyword lists are matched as plain substrings of the lowercased message; install
     * keywords take precedence over action keywords, while urgency keywords are scored
     * independently.
     */
    private val INSTALL_KEYWORDS = listOf("설치", "apk", "다운로드", "원격", "팀뷰어", "teamviewer", "애니데스크", "anydesk")
    private val ACTION_KEYWORDS = listOf(
        "로그인", "login", "결제", "인증", "본인확인", "비밀번호", "password",
        "계좌", "이체", "송금", "카드번호", "개인정보", "환급",
    )
    private val URGENCY_KEYWORDS = listOf("긴급", "즉시", "당장", "지금 바로", "오늘까지", "오늘 중", "24시간", "마감", "기한 내", "urgent")
    /**
     * Matched as the whole host or as a suffix after a dot, so a subdomain of a shortener counts
     * but a host like "notbit.ly" does not.
     */
    private val SHORTENER_HOSTS = setOf(
        "bit.ly", "tinyurl.com", "t.co", "goo.gl", "is.gd", "ow.ly", "me2.do", "han.gl",
    )
    /**
     * The leading dot makes endsWith match only a whole final label.
     */
    private val SUSPICIOUS_TLDS = setOf(".xyz", ".top", ".click", ".zip", ".work", ".support", ".quest", ".icu", ".cyou", ".sbs")
    private val IPV4_REGEX = Regex("""\d{1,3}(\.\d{1,3}){3}""")

    fun analyze(rawText: String): RiskResult {
        val lower = rawText.lowercase(Locale.KOREA)
        val urls = extractUrls(rawText)
        // Links that fail to parse drop out of parsedUrls and hosts but stay in urls, so the HTTP
        // check and the returned url list still include them.
        val parsedUrls = urls.mapNotNull(::urlInfo)
        val hosts = parsedUrls.map { it.host }
        val mentionedInstitution = institutionFromText(lower)

        val signals = mutableListOf<RiskSignal>()
        // Starting guess: the first host, in text order, that is official for any catalog
        // institution.
        var institution = hosts.firstNotNullOfOrNull { host ->
            OfficialDomainCatalog.institutions.firstOrNull { institution -> isOfficialHost(host.ascii, institution) }
        }
        // An institution named in the text outranks the host-based guess. With links present, the
        // named institution scores -30 if any host is one of its official domains and +30 if none
        // is. If nothing is named, an official host alone scores -30. If there are no links, the
        // named institution (or null) is kept.
        if (mentionedInstitution != null && hosts.isNotEmpty()) {
            if (hosts.any { host -> isOfficialHost(host.ascii, mentionedInstitution) }) {
                signals.addDistinct("${mentionedInstitution.name} 공식 주소와 일치", -30)
                institution = mentionedInstitution
            } else {
                signals.addDistinct("${mentionedInstitution.name} 공식 주소와 실제 등록 주소가 다름", 30)
                institution = mentionedInstitution
            }
        } else if (mentionedInstitution == null && institution != null) {
            signals.addDistinct("등록된 공식 기관 주소와 일치", -30)
        } else {
            institution = mentionedInstitution
        }

        // Invalid IDNA is penalized for every host, but mixed scripts and punycode only for hosts
        // official for no institution. Impersonation is checked only against the named institution
        // when there is one, else against the whole catalog, keeping the highest-scoring finding
        // per host.
        hosts.forEach { host ->
            if (host.invalidIdna) {
                signals.addDistinct("국제화 도메인 규칙을 통과하지 못한 주소", 40)
            }
            if (!isAnyOfficialHost(host.ascii)) {
                if (host.hasMixedScriptLabel) {
                    signals.addDistinct("한 주소 안에 서로 다른 문자 체계를 섞음", 30)
                }
                if (host.hasPunycode) {
                    signals.addDistinct("Punycode 국제화 주소를 사용", 10)
                }
            }
            (mentionedInstitution?.let { listOf(it) } ?: OfficialDomainCatalog.institutions)
                .asSequence()
                .mapNotNull { candidate -> impersonationFinding(host, candidate) }
                .maxByOrNull { finding -> finding.signal.score }
                ?.let { finding ->
                    signals.addDistinct(finding.signal.label, finding.signal.score)
                    // Fills the institution only if nothing earlier identified one.
                    institution = institution ?: finding.institution
                }
        }

        // Unlike the host checks, this takes the first candidate with a finding in catalog order,
        // not the strongest one.
        parsedUrls.forEach { url ->
            (mentionedInstitution?.let { listOf(it) } ?: OfficialDomainCatalog.institutions)
                .firstNotNullOfOrNull { candidate ->
                    deceptivePlacement(url, candidate)?.let { signal -> candidate to signal }
                }
                ?.let { (candidate, signal) ->
                    institution = institution ?: candidate
                    signals.addDistinct(signal.label, signal.score)
                }
        }

        if (urls.any { url -> url.startsWith("http://", ignoreCase = true) }) {
            signals.addDistinct("암호화되지 않은 HTTP 주소", 25)
        }
        if (hosts.any { host -> SHORTENER_HOSTS.any { short -> host.ascii == short || host.ascii.endsWith(".$short") } }) {
            signals.addDistinct("최종 목적지를 숨긴 짧은 주소", 25)
        }
        if (hosts.any { host -> SUSPICIOUS_TLDS.any { tld -> host.ascii.endsWith(tld) } }) {
            signals.addDistinct("피싱에 악용되기 쉬운 주소 형식", 20)
        }
        // A host starting with "[" is a bracketed IPv6 literal.
        if (hosts.any { host -> IPV4_REGEX.matches(host.ascii) || host.raw.startsWith("[") }) {
            signals.addDistinct("도메인 대신 숫자 IP 주소 사용", 30)
        }
        if (INSTALL_KEYWORDS.any(lower::contains)) {
            signals.addDistinct("앱·파일 설치 또는 원격제어를 요구", 40)
        } else if (ACTION_KEYWORDS.any(lower::contains)) {
            signals.addDistinct("로그인·결제·인증 같은 민감 행동 요구", 20)
        }
        if (URGENCY_KEYWORDS.any(lower::contains)) {
            signals.addDistinct("판단을 서두르게 만드는 표현", 10)
        }

        // Negative signals can cancel positive ones. For example, an official match (-30) plus an
        // action keyword (20) and urgency (10) sums to 0, which is CLEAR. A mismatch (30) plus
        // plain HTTP (25) sums to 55, which is HIGH.
        val score = signals.sumOf { signal -> signal.score }.coerceIn(0, 100)
        val level = when {
            score >= 75 -> RiskLevel.CRITICAL
            score >= 50 -> RiskLevel.HIGH
            score >= 25 -> RiskLevel.CAUTION
            else -> RiskLevel.CLEAR
        }
        // Specific label phrases take priority over the level. The substrings must stay in step
        // with the labels built in analyze and impersonationFinding, or the headline falls back to
        // the level wording.
        val headline = when {
            signals.any { signal -> signal.label.contains("공식 주소와 실제 등록 주소가 다름") } -> "기관의 공식 주소와 일치하지 않아요"
            signals.any { signal -> signal.label.contains("시각적으로 비슷") } -> "공식 주소처럼 보이도록 꾸민 도메인이에요"
            signals.any { signal -> signal.label.contains("서브도메인처럼") } -> "공식 주소를 앞부분에 숨겨 놓았어요"
            signals.any { signal -> signal.label.contains("최종 목적지를 숨긴 짧은 주소") } -> "실제 목적지를 확인하기 어려워요"
            level == RiskLevel.CRITICAL -> "이 링크는 열지 않는 편이 안전해요"
            level == RiskLevel.HIGH -> "문자 링크 대신 공식 사이트에서 확인하세요"
            level == RiskLevel.CAUTION -> "링크를 열기 전에 한 번 더 확인하세요"
            else -> "위험 신호를 찾지 못했어요"
        }
        // Uses the first two positive signals in the order they were added; with none, a
        // disclaimer is shown instead.
        val reason = signals.filter { signal -> signal.score > 0 }.take(2).map { signal -> signal.label }.let { labels ->
            if (labels.isEmpty()) "안전함을 보증하지는 않습니다. 중요한 작업은 공식 앱에서 확인하세요." else labels.joinToString(" · ")
        }
        return RiskResult(
            level = level,
            score = score,
            headline = headline,
            detail = reason,
            signals = signals,
            urls = urls,
            claimedOrganization = institution?.name,
            safeRoute = institution?.safeRoute ?: defaultRoute,
        )
    }

    fun extractUrls(text: String): List<String> {
        return urlRegex.findAll(text)
            .map { match -> match.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'', '”', '’', '」', '』') }
            .map { value ->
                if (value.startsWith("www.", ignoreCase = true)) {
                    "https://$value"
                } else {
                    value
                }
            }
            .distinct()
            .toList()
    }

    /**
     * A negative maxUrls acts as zero and returns an empty list. A single link analyzes the text
     * unchanged. With several links, each one is analyzed alone against the message with every
     * link blanked out, so keyword signals repeat in each result but host signals do not mix.
     */
    fun analyzeSharedUrls(rawText: String, maxUrls: Int = 10): List<RiskResult> {
        val boundedMax = maxUrls.coerceAtLeast(0)
        val urls = extractUrls(rawText).take(boundedMax)
        if (urls.isEmpty()) return emptyList()
        if (urls.size == 1) return listOf(analyze(rawText))

        val context = rawText.replace(urlRegex, " ")
        return urls.map { url -> analyze("$context\n$url") }
    }

    /**
     * Returns false for a link that cannot be parsed or has no host.
     */
    fun isShortUrl(rawUrl: String): Boolean {
        val host = urlInfo(rawUrl)?.host ?: return false
        return SHORTENER_HOSTS.any { short -> host.ascii == short || host.ascii.endsWith(".$short") }
    }

    /**
     * Swaps every link in the message for finalUrl, for example the target reached from a short
     * link, so keyword context is kept while only the final address is judged.
     */
    fun analyzeResolvedUrl(rawText: String, finalUrl: String): RiskResult {
        val context = rawText.replace(urlRegex, " ")
        return analyze("$context\n$finalUrl")
    }

    /**
     * Forces CRITICAL and a score of 100 regardless of earlier signals. The threat signal goes
     * first, and any earlier copy of its label is removed, since the signals list is rebuilt here
     * without addDistinct.
     */
    fun applySafeBrowsingThreat(result: RiskResult, threatTypes: Set<String>): RiskResult {
        val signal = RiskSignal("Google Safe Browsing 위협 목록에서 위험 가능성 확인", 100)
        val labels = threatTypes.mapNotNull { type -> THREAT_LABELS[type] }.distinct()
        val reason = if (labels.isEmpty()) {
            "Google 위협 정보와 정확히 일치했습니다. 링크를 열지 않는 편이 안전해요."
        } else {
            "${labels.joinToString(", ")} 가능성이 있는 주소예요. 링크를 열지 않는 편이 안전해요."
        }
        return result.copy(
            level = RiskLevel.CRITICAL,
            score = 100,
            headline = "알려진 위협 가능성이 확인됐어요",
            detail = reason,
            signals = listOf(signal) + result.signals.filterNot { existing -> existing.label == signal.label },
            safeBrowsingVerdict = SafeBrowsingVerdict.THREAT_MATCH,
            safeBrowsingThreatTypes = threatTypes,
        )
    }

    /**
     * Only records the verdict; level, score and signals stay as analyze produced them.
     */
    fun applySafeBrowsingNoMatch(result: RiskResult): RiskResult {
        return result.copy(safeBrowsingVerdict = SafeBrowsingVerdict.NO_MATCH, safeBrowsingThreatTypes = emptySet())
    }

    /**
     * Same as the no-match case: the verdict changes and the score does not.
     */
    fun applySafeBrowsingUnavailable(result: RiskResult): RiskResult {
        return result.copy(safeBrowsingVerdict = SafeBrowsingVerdict.UNAVAILABLE, safeBrowsingThreatTypes = emptySet())
    }

    internal fun catalogSize(): Int = OfficialDomainCatalog.institutions.size

    /**
     * userInfo and pathAndQuery are raw, still percent-encoded text. pathAndQuery is the path plus
     * "?query" when a query exists, and never includes the fragment.
     */
    private data class UrlInfo(
        val host: HostInfo,
        val userInfo: String,
        val pathAndQuery: String,
    )

    /**
     * raw is the trimmed lowercased input host. registrableAscii is the domain one label below its
     * public suffix, or null for IPs and unknown suffixes. registrantUnicodeLabel is that domain's
     * first label in Unicode form.
     */
    private data class HostInfo(
        val raw: String,
        val ascii: String,
        val unicode: String,
        val registrableAscii: String?,
        val registrantUnicodeLabel: String?,
        val invalidIdna: Boolean,
        val hasPunycode: Boolean,
        val hasMixedScriptLabel: Boolean,
    )

    private data class ImpersonationFinding(
        val institution: InstitutionProfile,
        val signal: RiskSignal,
    )

    /**
     * For each institution, takes the length of its longest alias found in the text, then picks
     * the institution with the greatest length; ties go to the earlier catalog entry. For example,
     * if one institution's 4-character alias and another's 6-character alias both appear, the
     * second wins.
     */
    private fun institutionFromText(text: String): InstitutionProfile? {
        return OfficialDomainCatalog.institutions
            .map { institution ->
                val longestAlias = institution.aliases
                    .map { alias -> alias.lowercase(Locale.ROOT) }
                    .filter(text::contains)
                    .maxOfOrNull { alias -> alias.length }
                institution to longestAlias
            }
            .filter { (_, alias) -> alias != null }
            .maxByOrNull { (_, alias) -> alias!! }
            ?.first
    }

    private fun impersonationFinding(host: HostInfo, institution: InstitutionProfile): ImpersonationFinding? {
        if (isOfficialHost(host.ascii, institution)) return null

        for (officialDomain in institution.officialDomains) {
            // Catches an official domain used as a prefix label sequence, e.g.
            // "bank.go.kr.example.xyz" contains "bank.go.kr.". Such a host is never official
            // itself, because the exact and suffix cases returned earlier.
            if (host.ascii.contains("$officialDomain.")) {
                return ImpersonationFinding(
                    institution = institution,
                    signal = RiskSignal("${institution.name} 공식 주소를 다른 도메인의 서브도메인처럼 배치", 50),
                )
            }
        }

        // Hosts with no registrable domain, such as IP literals, skip the lookalike comparisons.
        val registrantLabel = host.registrantUnicodeLabel ?: return null
        val registrant = comparableLabel(registrantLabel)
        // Very short labels are skipped because edit-distance matches on them are too likely by
        // chance; official labels need at least 4 characters.
        if (registrant.length < 3) return null

        return institution.officialDomains
            .mapNotNull { officialDomain ->
                val officialLabel = comparableLabel(registrantLabel(officialDomain) ?: return@mapNotNull null)
                if (officialLabel.length < 4) return@mapNotNull null
                // Branch order sets precedence: confusable skeleton (45), then one edit with the
                // longer label at least 5 long (35), then similarity (25), then containment (25).
                // One edit already scores 35, so the similarity branch mostly catches two edits
                // when the longer label has 13 or more characters (1 - 2/13 ≈ 0.846); at 12, 0.833
                // falls short.
                when {
                    registrant != officialLabel &&
                        spoofChecker.getSkeleton(registrant) == spoofChecker.getSkeleton(officialLabel) ->
                        ImpersonationFinding(
                            institution = institution,
                            signal = RiskSignal("${institution.name} 공식 주소와 시각적으로 비슷한 문자 사용", 45),
                        )
                    registrant != officialLabel && damerauLevenshtein(registrant, officialLabel) == 1 &&
                        maxOf(registrant.length, officialLabel.length) >= 5 ->
                        ImpersonationFinding(
                            institution = institution,
                            signal = RiskSignal("${institution.name} 공식 주소에서 한 글자만 바꾼 주소", 35),
                        )
                    registrant != officialLabel && similarity(registrant, officialLabel) >= 0.84 ->
                        ImpersonationFinding(
                            institution = institution,
                            signal = RiskSignal("${institution.name} 공식 주소와 철자가 매우 비슷함", 25),
                        )
                    registrant != officialLabel && officialLabel.length >= 4 && registrant.contains(officialLabel) ->
                        ImpersonationFinding(
                            institution = institution,
                            signal = RiskSignal("${institution.name} 이름을 넣은 비공식 등록 도메인", 25),
                        )
                    else -> null
                }
            }
            .maxByOrNull { finding -> finding.signal.score }
    }

    private fun deceptivePlacement(url: UrlInfo, institution: InstitutionProfile): RiskSignal? {
        if (isOfficialHost(url.host.ascii, institution)) return null
        val officialDomain = institution.officialDomains.firstOrNull { domain ->
            url.userInfo.contains(domain, ignoreCase = true) ||
                url.pathAndQuery.contains(domain, ignoreCase = true)
        } ?: return null
        return if (url.userInfo.contains(officialDomain, ignoreCase = true)) {
            RiskSignal("${institution.name} 공식 주소를 @ 앞에 배치해 실제 주소를 숨김", 45)
        } else {
            RiskSignal("${institution.name} 공식 주소를 링크 경로에 표시해 혼동을 유도", 25)
        }
    }

    /**
     * URI parse errors are caught and turned into null, as is a link with no authority.
     */
    private fun urlInfo(url: String): UrlInfo? = runCatching {
        val uri = URI(url)
        val rawAuthority = uri.rawAuthority ?: return null
        // When java.net.URI keeps the authority as registry-based and leaves host null, the host
        // is cut out by hand: drop the user info up to the last @, keep a bracketed IPv6 literal
        // whole, otherwise cut off the port.
        val host = uri.host ?: run {
            val authorityWithoutUserInfo = rawAuthority.substringAfterLast('@')
            if (authorityWithoutUserInfo.startsWith("[")) {
                authorityWithoutUserInfo.substringBefore(']') + "]"
            } else {
                authorityWithoutUserInfo.substringBefore(':')
            }
        }
        normalizeHost(host)?.let { normalizedHost ->
            UrlInfo(
                host = normalizedHost,
                userInfo = uri.rawUserInfo.orEmpty(),
                pathAndQuery = buildString {
                    append(uri.rawPath.orEmpty())
                    uri.rawQuery?.let { append('?').append(it) }
                },
            )
        }
    }.getOrNull()

    /**
     * Leading and trailing spaces and dots are trimmed, and a blank result gives null. IP literals
     * bypass IDNA and never count as punycode or mixed script.
     */
    private fun normalizeHost(rawHost: String): HostInfo? {
        val host = rawHost.trim().trim('.')
        val lower = host.lowercase(Locale.US)
        if (lower.isBlank()) return null
        if (IPV4_REGEX.matches(lower) || lower.startsWith("[")) {
            return HostInfo(
                raw = lower,
                ascii = lower,
                unicode = lower,
                registrableAscii = null,
                registrantUnicodeLabel = null,
                invalidIdna = false,
                hasPunycode = false,
                hasMixedScriptLabel = false,
            )
        }

        val toAscii = IDNA.Info()
        // The ASCII form is converted back to Unicode, and an error in either direction marks the
        // host invalid.
        val ascii = idna.nameToASCII(lower, StringBuilder(), toAscii).toString().lowercase(Locale.US)
        val toUnicode = IDNA.Info()
        val unicode = idna.nameToUnicode(ascii, StringBuilder(), toUnicode).toString().lowercase(Locale.ROOT)
        val registrable = registrableDomain(ascii)
        val registrantUnicodeLabel = registrable?.let { value ->
            idna.nameToUnicode(value, StringBuilder(), IDNA.Info())
                .toString()
                .substringBefore('.')
        }
        val invalidIdna = toAscii.hasErrors() || toUnicode.hasErrors()
        // Punycode counts if it was typed in the link or if IDNA produced it from Unicode input.
        val hasPunycode = lower.contains("xn--") ||
            ascii.split('.').any { label -> label.startsWith("xn--") }
        // Only the registrant label is checked for mixed scripts, so subdomains mixing scripts do
        // not trigger it.
        val hasMixedScriptLabel = registrantUnicodeLabel?.let(::hasMixedScripts) ?: false
        return HostInfo(
            raw = lower,
            ascii = ascii,
            unicode = unicode,
            registrableAscii = registrable,
            registrantUnicodeLabel = registrantUnicodeLabel,
            invalidIdna = invalidIdna,
            hasPunycode = hasPunycode,
            hasMixedScriptLabel = hasMixedScriptLabel,
        )
    }

    private fun registrableDomain(host: String): String? = runCatching {
        val domain = InternetDomainName.from(host)
        if (domain.isUnderPublicSuffix) domain.topPrivateDomain().toString() else null
    }.getOrNull()

    private fun registrantLabel(host: String): String? =
        registrableDomain(host)?.substringBefore('.')

    /**
     * An exact match or a dot-separated suffix, so "shop.example.go.kr" matches "example.go.kr"
     * but "fakeexample.go.kr" does not.
     */
    private fun isOfficialHost(host: String, institution: InstitutionProfile): Boolean {
        return institution.officialDomains.any { host == it || host.endsWith(".$it") }
    }

    private fun isAnyOfficialHost(host: String): Boolean {
        return OfficialDomainCatalog.institutions.any { institution -> isOfficialHost(host, institution) }
    }

    /**
     * NFKC folds compatibility forms such as full-width letters, then everything except letters
     * and digits is dropped, so "Ｅｘａｍ-ple" becomes "example".
     */
    private fun comparableLabel(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        return buildString {
            normalized.forEach { character ->
                if (character.isLetterOrDigit()) append(character)
            }
        }
    }

    /**
     * COMMON, INHERITED and UNKNOWN code points such as digits and hyphens are ignored, so
     * "abc123" is one script while Latin mixed with Cyrillic is two.
     */
    private fun hasMixedScripts(value: String): Boolean {
        val scripts = linkedSetOf<Character.UnicodeScript>()
        value.codePoints().forEach { codePoint ->
            val script = Character.UnicodeScript.of(codePoint)
            if (script != Character.UnicodeScript.COMMON && script != Character.UnicodeScript.INHERITED &&
                script != Character.UnicodeScript.UNKNOWN
            ) {
                scripts += script
            }
        }
        return scripts.size > 1
    }

    /**
     * 1 minus the edit distance divided by the longer length; two empty strings count as
     * identical.
     */
    private fun similarity(left: String, right: String): Double {
        val maxLength = maxOf(left.length, right.length)
        if (maxLength == 0) return 1.0
        return 1.0 - damerauLevenshtein(left, right).toDouble() / maxLength
    }

    /**
     * Optimal-string-alignment distance: insertions, deletions, substitutions and adjacent swaps
     * each cost 1, so "abcd" to "abdc" is 1. Row i holds the distances for the first i characters
     * of left.
     */
    private fun damerauLevenshtein(left: String, right: String): Int {
        val distances = Array(left.length + 1) { IntArray(right.length + 1) }
        for (leftIndex in 0..left.length) distances[leftIndex][0] = leftIndex
        for (rightIndex in 0..right.length) distances[0][rightIndex] = rightIndex
        for (leftIndex in 1..left.length) {
            for (rightIndex in 1..right.length) {
                val cost = if (left[leftIndex - 1] == right[rightIndex - 1]) 0 else 1
                distances[leftIndex][rightIndex] = minOf(
                    distances[leftIndex - 1][rightIndex] + 1,
                    distances[leftIndex][rightIndex - 1] + 1,
                    distances[leftIndex - 1][rightIndex - 1] + cost,
                )
                if (leftIndex > 1 && rightIndex > 1 &&
                    left[leftIndex - 1] == right[rightIndex - 2] &&
                    left[leftIndex - 2] == right[rightIndex - 1]
                ) {
                    distances[leftIndex][rightIndex] = minOf(
                        distances[leftIndex][rightIndex],
                        distances[leftIndex - 2][rightIndex - 2] + 1,
                    )
                }
            }
        }
        return distances[left.length][right.length]
    }

    /**
     * The first score for a label is kept, and later adds with the same label are ignored even if
     * their score differs.
     */
    private fun MutableList<RiskSignal>.addDistinct(label: String, score: Int) {
        if (none { signal -> signal.label == label }) add(RiskSignal(label, score))
    }
}
