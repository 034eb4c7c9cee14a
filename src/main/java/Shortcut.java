// One of the 10 key shortcuts that press a widget; the game only clears and shifts the list, so a shortcut holds nothing.
final class Shortcut {
}
