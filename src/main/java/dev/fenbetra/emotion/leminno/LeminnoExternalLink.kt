/*
 * Fixed set of outbound links, each pairing a display label with an absolute URL string; another
 * file groups the entries into legal and community lists, and a third opens one through a view
 * intent.
 */
package dev.fenbetra.emotion.leminno

enum class LeminnoExternalLink(
    val label: String,
    val url: String,
) {
    PrivacyPolicy(
        label = "Privacy policy",
        url = "https://www.studio.example/privacy-policy",
    ),
    TermsOfService(
        label = "Terms of service",
        url = "https://www.studio.example/terms-of-service",
    ),
    Discord(
        label = "Discord server",
        url = "https://discord.gg/exampleinvite",
    ),
    WhatsApp(
        label = "WhatsApp channel",
        url = "https://whatsapp.com/channel/EXAMPLECHANNELID",
    ),
    LinkedIn(
        label = "LinkedIn",
        url = "https://www.linkedin.com/company/example-studio/",
    ),
}
