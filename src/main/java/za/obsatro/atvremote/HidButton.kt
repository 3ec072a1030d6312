/*
 * Gives each remote button a fixed integer code, numbered 1 through 19 in declaration order.
 */
package za.obsatro.atvremote

/** HID button command codes. */
enum class HidButton(val code: Int) {
    UP(1), DOWN(2), LEFT(3), RIGHT(4),
    MENU(5), SELECT(6), HOME(7),
    VOLUME_UP(8), VOLUME_DOWN(9),
    SIRI(10), SCREENSAVER(11), SLEEP(12), WAKE(13),
    PLAY_PAUSE(14), CHANNEL_UP(15), CHANNEL_DOWN(16), GUIDE(17),
    PAGE_UP(18), PAGE_DOWN(19),
}
