// One of the pool of 8 banner messages: its letters drop in, the text rises, then spreads apart; kept as a queue whose head plays first.
final class PooledObject {
    int elapsed;         // time since the message started
    int y;               // baseline y of the text
    boolean started;     // the message has been started
    int textIndex;       // index into the text table; negative = empty entry
    int length;          // number of letters in the text
    /**
     * So messages overlap: a new one may start once this one's letters have landed, while this one
     * still rises and spreads.
     */
    int revealTime;      // end of the letter drop; the next message may start after it
    int riseTime;        // length of the rise phase
    int spreadTime;      // length of the spread phase
    int duration;        // revealTime + riseTime + spreadTime
    int iconFrame;       // frame drawn behind the text, -1 = none
}
