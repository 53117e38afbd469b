/*
 * Holds fixed string descriptors and splits the external-link entries into a legal group and a
 * community group; each list keeps the order written here.
 */
package dev.fenbetra.emotion.leminno

object LeminnoMajorContract {
    const val CANONICAL_PRODUCTION_PACKAGE = "com.leminno.emotion"
    const val CATEGORY = "major"
    const val DESIGN_SCOPE = "selective"
    const val DEFAULT_MONETIZATION = "none"

    val legalLinks: List<LeminnoExternalLink> = listOf(
        LeminnoExternalLink.PrivacyPolicy,
        LeminnoExternalLink.TermsOfService,
    )

    val communityLinks: List<LeminnoExternalLink> = listOf(
        LeminnoExternalLink.Discord,
        LeminnoExternalLink.WhatsApp,
        LeminnoExternalLink.LinkedIn,
    )
}
