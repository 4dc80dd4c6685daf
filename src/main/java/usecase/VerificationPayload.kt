package usecase

import app.auth.OtplessResponse
import auth.VerificationRequest

/** What starting a transaction gave: its response, and the step to run outside the app when there is one. */
class VerificationPayload(val request: VerificationRequest?, val response: OtplessResponse)
