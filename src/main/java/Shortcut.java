// One of the 10 key shortcuts that press a widget; no piece reads or writes a member (their key and widget were folded to constants), so the class is empty.
final class Shortcut {
}
