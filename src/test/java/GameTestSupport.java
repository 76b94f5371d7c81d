import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet as MicroEmulator's headless mode does (in-process, memory RMS) and
 * drives it through the screens it shows.
 */
public abstract class GameTestSupport {

    static final int KEY_1 = 49, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, SOFT_KEY = -6;

    interface Condition {
        boolean holds() throws Exception;
    }

    static GameMIDlet start() {
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    GameMIDlet midlet;

    MainMenu startAtMenu() throws Exception {
        midlet = start();
        return screen(midlet, MainMenu.class);
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits until the current screen is of the type and has stayed the same for a moment. */
    static <T> T screen(final GameMIDlet midlet, final Class<T> type) throws Exception {
        final Displayable[] seen = new Displayable[1];
        waitUntil(type.getName(), new Condition() {
            public boolean holds() throws Exception {
                Displayable d = Display.getDisplay(midlet).getCurrent();
                if (!type.isInstance(d))
                    return false;
                Thread.sleep(150);
                boolean same = d == Display.getDisplay(midlet).getCurrent();
                seen[0] = d;
                return same;
            }
        });
        return type.cast(seen[0]);
    }

    /** Picks the entry by its label and fires the list's Select command, as the soft key does. */
    static void choose(List list, String label) throws Exception {
        pick(list, label);
        fire(list, "selectCommand");
    }

    /** Picks the entry by its label and presses the phone's select (fire) key on the list. */
    static void pressSelectKey(GameMIDlet midlet, List list, String label) throws Exception {
        pick(list, label);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
                .keyPressed(midlet.gameCanvas.getKeyCode(Canvas.FIRE));
    }

    private static void pick(List list, String label) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(label))
                list.setSelectedIndex(i, true);
        assertEquals(label, list.getString(list.getSelectedIndex()));
    }

    static void fire(Displayable d, String commandField) throws Exception {
        ((CommandListener) d).commandAction((Command) get(d, commandField), d);
    }

    static void waitForPhase(final CountingGameCanvas canvas, final String phase) throws Exception {
        waitUntil(phase, new Condition() {
            public boolean holds() throws Exception {
                return inPhase(canvas, phase);
            }
        });
    }

    static boolean inPhase(CountingGameCanvas canvas, String phase) throws Exception {
        return ((Boolean) get(canvas, "active")).booleanValue()
                && get(canvas, "state").equals(get(canvas, phase));
    }

    /** New game, with the story skipped by a key, up to the character menu. */
    CountingGameCanvas characterMenu(MainMenu menu) throws Exception {
        choose(menu, "New game");
        CountingGameCanvas canvas = screen(midlet, CountingGameCanvas.class);
        waitForPhase(canvas, "phaseStory");
        canvas.keyPressed(KEY_1);
        waitForPhase(canvas, "phaseCharacterMenu");
        return canvas;
    }

    /** The first character chosen, up to the level intro. */
    CountingGameCanvas startLevel(MainMenu menu) throws Exception {
        CountingGameCanvas canvas = characterMenu(menu);
        canvas.keyPressed(KEY_5);
        waitForPhase(canvas, "phaseLevelIntro");
        return canvas;
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
