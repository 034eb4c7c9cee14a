// One of the 10 UI objects (a button or a scroll strip) that GameScreen lays out, focuses, draws and sends events to.
final class Widget {
    int type;            // 0 = button, 1 = scroll strip
    int id;              // screen-defined id, looked up by indexOfId
    int index;           // own position in the widget array
    int anchor;          // layout anchor bits: 1/4 measure from top/left, 0x20/0x10 centre
    int align;           // alignment passed when the widget was added
    /**
     * Position after alignment; baseX and baseY keep the position as given.
     */
    int x;
    int y;
    int baseX;           // x and y before alignment was applied
    int baseY;
    int width;
    int height;
    String text;
    int actionFlags;     // bit 0: a click (event 1) runs the widget's action
    boolean toggled;     // only set and copied; a strip stores !vertical here
    boolean selected;    // only set and copied; a strip stores its vertical flag here
    /**
     * Code reading it must check the type first, since buttons have none.
     */
    int[] data;          // scroll strip state (14 entries), null for buttons
    int event;           // last event sent to the widget
    int eventTime;       // time of the last event
    int[] eventTimes;    // time of the last event of each code 1..12
    boolean enabled;     // can take the focus and receive events
    boolean visible;
    boolean live;
    int depth;           // draw order key
    boolean held;        // pressed and held (events 10 and 9)
    boolean fixed;       // ignores scrolling and is drawn over the view
    int dragX;
    int dragY;
}
