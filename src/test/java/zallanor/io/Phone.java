package zallanor.io;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The one shared test helper. It sets up MicroEmulator's default device without a window, the way
 * org.microemu.app.Headless does (NoUiDisplayComponent, J2SE device, in-memory record stores,
 * java.awt.headless=true), starts the game on it and gives the tests keys, painted frames, the
 * text drawn in the last frame and reflective access to private state.
 */
final class Phone {

    static final String STORE = "Exion_io_v1.00_HS";
    static final int SKY = 0x5a94ff;
    static final NoUiDisplayComponent SCREEN = new NoUiDisplayComponent();
    private static final byte[][] MAP;

    static {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return SCREEN;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        new Common(context).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        MAP = copy(LevelMap.tiles);
    }

    final io midlet;
    final GameCanvas canvas;
    final Image screen;
    /** Strings drawn, and "region X Y" for each image region drawn, in the last frame. */
    final List text = new ArrayList();

    Phone(io midlet) {
        this.midlet = midlet;
        this.canvas = io.canvas;
        this.screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    /**
     * A fresh start: level map (with the given last rows, the rest plain ground, when tail is not
     * null), key flags, seeded random, empty score table and no record store. Returns a new MIDlet
     * registered with the emulator, as the phone creates it before startApp.
     */
    static io newMidlet(byte[][] tail) {
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception none) {
            // no store yet
        }
        return boot(tail);
    }

    private static io boot(byte[][] tail) {
        for (int i = 0; i < MAP.length; i++) {
            LevelMap.tiles[i] = tail == null ? (byte[]) MAP[i].clone() : new byte[] {23, 23, 23, 23, 23};
        }
        for (int i = 0; tail != null && i < tail.length; i++) {
            LevelMap.tiles[MAP.length - tail.length + i] = tail[i];
        }
        GameData.random = new Random(7);
        GameData.upHeld = GameData.downHeld = GameData.leftHeld = GameData.rightHeld = false;
        GameData.fireHeld = GameData.backHeld = GameData.speedUpHeld = GameData.slowDownHeld = false;
        GameData.scoreTable = new int[5][2];
        MIDletBridge.setThreadMIDletContext(null);
        io midlet = new io();
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    /** The game as io.prepareTimer/startGame join it, on the main menu, with io's repaint timer stopped. */
    static Phone start() {
        return start(null);
    }

    static Phone start(byte[][] tail) {
        return join(newMidlet(tail));
    }

    /** A new run of the game that keeps the record store, as after switching the phone off and on. */
    static Phone restart() {
        return join(boot(null));
    }

    private static Phone join(io midlet) {
        midlet.prepareTimer();
        midlet.startGame();
        stopTimer(midlet);
        Phone p = new Phone(midlet);
        p.frame();
        return p;
    }

    /** start() then New Game with the first vehicle, past the input block that follows it. */
    static Phone play() {
        return start().newGame();
    }

    Phone newGame() {
        key(-5);
        key(-5);
        frame();
        pause(520);
        frame();
        return this;
    }

    /** Only the test paints frames from here on: io's timer is stopped, queued repaints are served. */
    static void stopTimer(io midlet) {
        ((Timer) get(midlet, "timer")).cancel();
        pause(60);
        io.canvas.serviceRepaints();
    }

    void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    void frame() {
        text.clear();
        canvas.paint(new Pen(screen.getGraphics()));
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    boolean shows(String s) {
        return text.contains(s);
    }

    /** The first string drawn in the last frame that starts with prefix, or null. */
    String shown(String prefix) {
        for (int i = 0; i < text.size(); i++) {
            if (((String) text.get(i)).startsWith(prefix)) {
                return (String) text.get(i);
            }
        }
        return null;
    }

    /** Pixels of one colour (0xRRGGBB) in a rectangle of the last frame. */
    int count(int color, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) {
                n++;
            }
        }
        return n;
    }

    /** Lowest row of the last frame holding a pixel of the colour, or -1. */
    int lowestRow(int color) {
        for (int y = screen.getHeight() - 1; y >= 0; y--) {
            if (count(color, 0, y, screen.getWidth(), 1) > 0) {
                return y;
            }
        }
        return -1;
    }

    DisplayObject player() {
        return (DisplayObject) get("playerObject");
    }

    Vector list(String field) {
        return (Vector) get(field);
    }

    Object get(String field) {
        return get(canvas, field);
    }

    int num(String field) {
        return ((Number) get(canvas, field)).intValue();
    }

    void set(String field, Object value) {
        set(canvas, field, value);
    }

    Object call(String method) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(method, new Class[0]);
            m.setAccessible(true);
            return m.invoke(canvas, new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object owner, String field) {
        try {
            return field(owner, field).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String field, Object value) {
        try {
            field(owner, field).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    static byte[][] copy(byte[][] tiles) {
        byte[][] c = new byte[tiles.length][];
        for (int i = 0; i < c.length; i++) {
            c[i] = (byte[]) tiles[i].clone();
        }
        return c;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Draws on the offscreen image's Graphics and notes what text and image regions were drawn. */
    private final class Pen extends Graphics {
        private final Graphics g;

        Pen(Graphics g) {
            this.g = g;
        }

        public void drawString(String s, int x, int y, int anchor) {
            text.add(s);
            g.drawString(s, x, y, anchor);
        }

        public void drawRegion(Image src, int x, int y, int w, int h, int t, int dx, int dy, int anchor) {
            text.add("region " + x + " " + y);
            g.drawRegion(src, x, y, w, h, t, dx, dy, anchor);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            g.drawImage(img, x, y, anchor);
        }

        public void setClip(int x, int y, int w, int h) {
            g.setClip(x, y, w, h);
        }

        public void setColor(int rgb) {
            g.setColor(rgb);
        }

        public void setColor(int r, int gr, int b) {
            g.setColor(r, gr, b);
        }

        public void fillRect(int x, int y, int w, int h) {
            g.fillRect(x, y, w, h);
        }

        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
            g.fillRoundRect(x, y, w, h, aw, ah);
        }

        public void setFont(Font font) {
            g.setFont(font);
        }

        public Font getFont() {
            return g.getFont();
        }
    }
}
