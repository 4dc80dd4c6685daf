package app.auth

/** The sign-in channels that a session can ask for by name. */
enum class ChannelKind {
    WHATSAPP, TRUECALLER, FACEBOOK_SDK, GOOGLE_SDK;

    fun channelName(): String = name
}
