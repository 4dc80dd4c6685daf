package playback

/** The intent actions that drive MediaPlaybackService; each carries its own action string. */
enum class PlaybackAction(val action: String) {
    ACTION_START("com.brarotia.video.shortfree.ACTION_START"),
    ACTION_UPDATE("com.brarotia.video.shortfree.ACTION_UPDATE"),
    ACTION_UPDATE_POSITION("com.brarotia.video.shortfree.ACTION_UPDATE_POSITION"),
    ACTION_PLAY_PAUSE("com.brarotia.video.shortfree.ACTION_PLAY_PAUSE"),
    ACTION_STOP("com.brarotia.video.shortfree.ACTION_STOP"),
}
