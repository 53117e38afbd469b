/*
 * Chooses the ad route. It is OFF until the age screen is done and ads are allowed. After that,
 * ADULT needs adultApproved and every other audience needs directApproved.
 */
@file:JvmName("AdAudienceKt")

package dev.fenbetra.emotion.ads

fun adRoute(
    audience: AdAudience,
    ageScreenCompleted: Boolean,
    adsAllowed: Boolean,
    directApproved: Boolean,
    adultApproved: Boolean,
): AdRoute =
    if (!ageScreenCompleted || !adsAllowed) AdRoute.OFF
    else if (audience == AdAudience.ADULT) {
        if (adultApproved) AdRoute.ADULT_LEVELPLAY else AdRoute.OFF
    } else if (directApproved) AdRoute.DIRECT_GOOGLE_BANNER else AdRoute.OFF
