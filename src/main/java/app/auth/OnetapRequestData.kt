/*
 * Carries a verified contact for a one-tap request, together with a fallback flag that can be
 * changed later.
 */
package app.auth

import app.contact.VerifiedContact

data class OnetapRequestData(
    val verifiedContact: VerifiedContact,
    var isFallback: Boolean
)
