/*
 * Checks RiskAnalyzer's scoring of shared text by passing messages through analyze and asserting
 * the resulting level, score, signal labels, headline, detail and suggested official route.
 * Further cases cover URL extraction from free text, the per-link split and limit of
 * analyzeSharedUrls, and how applySafeBrowsingThreat overrides an existing result.
 */
package com.normenex.app.risk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RiskAnalyzerTest {
    /**
     * Signals are compared by label, in the order the result lists them.
     */
    private fun labels(result: RiskResult) = result.signals.map { it.label }

    @Test
    fun officialDomainLowersTheScoreAndOffersTheInstitutionsRoute() {
        // An official domain with no organization named in the text still identifies the
        // institution, gives a single -30 signal and keeps the level CLEAR.
        val unmentioned = RiskAnalyzer.analyze("택배 주소 확인 https://cjlogistics.com/ko")
        assertEquals(RiskLevel.CLEAR, unmentioned.level)
        assertEquals(listOf(-30), unmentioned.signals.map { it.score })
        assertEquals("CJ대한통운", unmentioned.claimedOrganization)
        assertEquals("https://www.cjlogistics.com/ko/tool/parcel/tracking", unmentioned.safeRoute.url)

        val mentioned = RiskAnalyzer.analyze("CJ대한통운 배송 조회 https://www.cjlogistics.com/ko")
        assertEquals(RiskLevel.CLEAR, mentioned.level)
        assertEquals(-30, mentioned.signals.single().score)
        // Naming the institution in the text changes the signal's label but not its -30 score.
        assertTrue(labels(mentioned).single() != labels(unmentioned).single())
    }

    @Test
    fun mismatchedAndLookalikeDomainsOfAnInstitutionAreFlagged() {
        val mismatch = RiskAnalyzer.analyze("CJ대한통운 배송 조회 https://cj-logistics-delivery.top/track")
        assertEquals(RiskLevel.CRITICAL, mismatch.level)
        assertEquals("기관의 공식 주소와 일치하지 않아요", mismatch.headline)
        assertTrue("CJ대한통운 공식 주소와 실제 등록 주소가 다름" in labels(mismatch))
        assertTrue("피싱에 악용되기 쉬운 주소 형식" in labels(mismatch))
        assertEquals("CJ대한통운", mismatch.claimedOrganization)

        // Latin "kbstar" with a Cyrillic "а": visually the bank's domain, Punycode in ASCII.
        val lookalike = RiskAnalyzer.analyze("https://kbst\u0430r.com/")
        assertEquals("공식 주소처럼 보이도록 꾸민 도메인이에요", lookalike.headline)
        assertTrue("Punycode 국제화 주소를 사용" in labels(lookalike))
        assertTrue("한 주소 안에 서로 다른 문자 체계를 섞음" in labels(lookalike))
        // An official domain placed as the leading labels of another registered domain counts as
        // hidden, and the level is HIGH, not CRITICAL.
        val hidden = RiskAnalyzer.analyze("https://ibk.co.kr.account-check.net/")
        assertEquals("공식 주소를 앞부분에 숨겨 놓았어요", hidden.headline)
        assertEquals(RiskLevel.HIGH, hidden.level)
    }

    @Test
    fun shortLinksIpHostsAndPlainHttpAddTheirSignals() {
        val short = RiskAnalyzer.analyze("https://bit.ly/parcel")
        assertEquals(RiskLevel.CAUTION, short.level)
        assertEquals("실제 목적지를 확인하기 어려워요", short.headline)
        assertTrue(RiskAnalyzer.isShortUrl("https://bit.ly/parcel"))
        // Only the host decides: a shortener name in the path does not make a link short.
        assertFalse(RiskAnalyzer.isShortUrl("https://example.com/bit.ly"))

        val ip = RiskAnalyzer.analyze("http://192.168.0.1/admin")
        // Plain HTTP and an IP host each add a signal, in this order, and together they give a
        // score of 55; detail joins the labels with " · ".
        assertEquals(listOf("암호화되지 않은 HTTP 주소", "도메인 대신 숫자 IP 주소 사용"), labels(ip))
        assertEquals(55, ip.score)
        assertEquals("암호화되지 않은 HTTP 주소 · 도메인 대신 숫자 IP 주소 사용", ip.detail)
    }

    @Test
    fun keywordsAddInstallOrActionAndUrgencySignals() {
        val clean = RiskAnalyzer.analyze("모임 사진 올렸어요 https://example.com/photos")
        // A link with no signals scores 0 and has an empty label list.
        assertEquals(0, clean.score)
        assertEquals(emptyList<String>(), labels(clean))

        val install = RiskAnalyzer.analyze("보안 앱 설치 후 즉시 로그인하세요 https://example.com/app")
        // The exact list shows that this text yields only the install and urgency signals; 로그인
        // here adds no sensitive-action signal.
        assertEquals(listOf("앱·파일 설치 또는 원격제어를 요구", "판단을 서두르게 만드는 표현"), labels(install))
        assertEquals(RiskLevel.HIGH, install.level)

        val action = RiskAnalyzer.analyze("본인확인을 위해 비밀번호를 입력 https://example.com/login")
        // Both request words in this text together yield the single sensitive-action signal.
        assertEquals(listOf("로그인·결제·인증 같은 민감 행동 요구"), labels(action))
    }

    @Test
    fun linksAreFoundInFreeTextAndAnalyzedOneByOne() {
        assertEquals(
            listOf("https://www.Example.com/a", "https://b.example.org/x", "http://c.example.net"),
            RiskAnalyzer.extractUrls("공지: (www.Example.com/a), 자세히 https://b.example.org/x. 또는 \"http://c.example.net\""),
        )
        assertEquals(emptyList<String>(), RiskAnalyzer.extractUrls("링크 없는 문장입니다."))

        // The limit of 2 keeps the first two links in text order and analyzes each on its own; the
        // third link is dropped.
        val results = RiskAnalyzer.analyzeSharedUrls("https://bit.ly/parcel 와 http://192.168.0.1 그리고 https://example.com", 2)
        assertEquals(listOf(listOf("https://bit.ly/parcel"), listOf("http://192.168.0.1")), results.map { it.urls })
        assertEquals(listOf(RiskLevel.CAUTION, RiskLevel.HIGH), results.map { it.level })
    }

    @Test
    fun safeBrowsingThreatMakesTheResultCriticalWithItsLabels() {
        // A threat overrides a clean result: the level becomes CRITICAL, the score 100, and the
        // detail names both threat types.
        val threat = RiskAnalyzer.applySafeBrowsingThreat(
            RiskAnalyzer.analyze("https://example.com"),
            setOf("SOCIAL_ENGINEERING", "MALWARE"),
        )
        assertEquals(RiskLevel.CRITICAL, threat.level)
        assertEquals(100, threat.score)
        assertEquals("피싱 사이트, 악성 소프트웨어 가능성이 있는 주소예요. 링크를 열지 않는 편이 안전해요.", threat.detail)
        assertEquals(SafeBrowsingVerdict.THREAT_MATCH, threat.safeBrowsingVerdict)
    }
}
