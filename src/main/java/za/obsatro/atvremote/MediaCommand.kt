package za.obsatro.atvremote

/** Media transport command codes. */
enum class MediaCommand(val code: Int) {
    /**
     * The codes skip 5 and 6, so code and ordinal differ for SKIP_BY.
     */
    PLAY(1), PAUSE(2), NEXT_TRACK(3), PREVIOUS_TRACK(4), SKIP_BY(7),
}
