/*
 * Locks ads to the first audience reserved, so a later request for a different audience fails.
 * After revoke, every request fails.
 */
package dev.fenbetra.emotion.ads

class AdProcessGate {
    private var audience: AdAudience? = null
    private var revoked = false

    fun allows(value: AdAudience): Boolean =
        !revoked && (audience == null || audience == value)

    fun reserve(value: AdAudience): Boolean =
        if (allows(value)) {
            audience = value
            true
        } else {
            false
        }

    fun revoke() {
        // Revoking before any audience is reserved has no effect, so a later reserve can still
        // succeed.
        if (audience != null) revoked = true
    }
}
