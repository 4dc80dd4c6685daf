package com.otpless.v2.android.sdk.network.model

import app.contact.ContactType
import app.contact.VerifiedContact

/** The identity as the one-tap sheet lists it; a type other than EMAIL counts as a phone. */
fun DeviceBindIdentity.toVerifiedContact(): VerifiedContact = VerifiedContact(
    type = if (type.equals("EMAIL", ignoreCase = true)) ContactType.EMAIL else ContactType.PHONE,
    identity = identity ?: "",
    identifier = identifier,
    contact = contact ?: identity ?: "",
    uuid = uuid ?: "",
)
