import java.io.File;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator without a window, as the emulator's own Headless host does:
 * the emulator loads and instruments the class, calls startApp and shows its Displayable on a
 * 240x320 screen. Record stores live in memory, so each start begins with none.
 */
public final class EmulatorHost {
    private EmulatorHost() {
    }

    /** Starts the MIDlet class by name and waits up to 10 s for it to show a Displayable. */
    public static void start(String midletClass) {
        // Only the class name is given: the emulator loads and instruments the class itself. The
        // poll below runs 200 times at 50 ms, which is the 10 s.
        Headless.main(new String[] {"--resizableDevice", "240", "320", midletClass});
        // shows also checks the class name, so a screen left by an earlier MIDlet does not end the
        // wait.
        for (int i = 0; i < 200 && !shows(midletClass); i++) {
            sleep(50);
        }
        if (!shows(midletClass)) {
            throw new IllegalStateException(midletClass + " showed nothing");
        }
        // The host makes its screen image at the first paint, as large as the device is then: a
        // paint from before the 240x320 size was set leaves a 176x220 image, so it is made again.
        for (int i = 0; i < 100 && image() == null; i++) {
            // Up to 100 waits of 50 ms, 5 s in all, for the first paint.
            sleep(50);
        }
        // Pixel counts are compared: 240 x 320 is 76800 and 176 x 220 is 38720, so any other size
        // counts as stale.
        if (image() != null && image().getWidth() * image().getHeight() != 240 * 320) {
            try {
                Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
                context.setAccessible(true);
                // The host's display component is reached through the device display's private
                // context field.
                Object component = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
                Field displayImage = component.getClass().getDeclaredField("displayImage");
                displayImage.setAccessible(true);
                // With displayImage null, the host makes the image again at its next paint, at the
                // size the device has then.
                displayImage.set(component, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // After an exit the emulator's launcher list is current: wait for the new MIDlet's screen.
    static boolean shows(String midletClass) {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // The class is compared by name because the MIDlet's class comes from the emulator's
        // loader, not the test's.
        return m != null && m.getClass().getName().equals(midletClass) && current() != null;
    }

    static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        // Null when no MIDlet access is registered, for example before start or after the MIDlet
        // ends.
        return ma == null ? null : ma.getDisplayAccess();
    }

    /** The Displayable now shown, or null. */
    public static Displayable current() {
        DisplayAccess da = display();
        return da == null ? null : da.getCurrent();
    }

    /** The running MIDlet's class loader: the game's classes are not the test's copies. */
    public static ClassLoader loader() {
        // Needs a running MIDlet; with none, getClass fails on null.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** A static field of a class of the running MIDlet, private ones too. */
    public static Object get(String cls, String field) throws Exception {
        // Only static fields work here, since f.get(null) has no instance to read.
        Field f = loader().loadClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sets a static field of a class of the running MIDlet, private ones too. */
    public static void set(String cls, String field, Object value) throws Exception {
        Field f = loader().loadClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void press(int keyCode) {
        // Unlike release, this has no null check, so a MIDlet must be showing.
        display().keyPressed(keyCode);
    }

    // A key that ends the MIDlet leaves no display to release it on.
    public static void release(int keyCode) {
        if (display() != null) {
            display().keyReleased(keyCode);
        }
    }

    /** Presses and releases a key, then gives the game loop time to see it. */
    public static void key(int keyCode, int waitMs) {
        press(keyCode);
        // The key is held 50 ms before release; waitMs counts only after the release.
        sleep(50);
        release(keyCode);
        sleep(waitMs);
    }

    /** Pauses and starts the MIDlet again, as the emulator does when its window is minimised and restored. */
    public static void hideAndShow() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        host.pauseApp();
        sleep(300);
        host.startApp();
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Record 1 of the store, or null if the store or the record is missing. */
    public static byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                // Record ids start at 1. An empty store gives null, and the finally closes the
                // store even if getRecord throws.
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // With create false, a missing store throws, and that also gives null.
            return null;
        }
    }

    static J2SEMutableImage image() {
        return (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    }

    /**
     * The screen as 0xAARRGGBB pixels, row by row (240 a row); null before the first paint. The
     * host grabs an image's pixels once, so a run reads the frame of its first call only.
     */
    public static int[] screen() {
        return image() == null ? null : image().getData();
    }

    /** Writes the screen to a PNG file, for a person to look at. */
    public static void savePng(String path) throws Exception {
        ImageIO.write((java.awt.image.RenderedImage) image().getImage(), "png", new File(path));
    }

    /** Ends the MIDlet as the emulator does on exit: destroyApp(true), then its threads stop. */
    public static void stop() {
        if (MIDletBridge.getCurrentMIDlet() != null) {
            // Without a running MIDlet there is nothing to destroy, so repeated @After calls do
            // nothing.
            MIDletBridge.notifyDestroyed();
        }
    }
}
