/*
 * Drives the Futbol MIDlet in MicroEmulator's headless mode through key presses and screen
 * commands, and checks the results by painting the canvas into an offscreen image and reading
 * pixels. The start method runs the ScoresServer HTTP server, routes the JVM's HTTP proxy to it,
 * launches the emulator and keeps the first screen it shows. The tests run in name order and share
 * the static server, DisplayAccess and canvas, so each one starts on the screen and selection the
 * previous one left. Private fields and the command list of the canvas are read by reflection.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Futbol in MicroEmulator's headless mode, driven as a user would, one test a job.
 * The emulator is one per JVM: each test leaves the program where the next one starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FutbolTest {

    /**
     * Codes handed to keyPressed for the arrows and fire; digit keys are sent as their characters,
     * so key('8') passes 56.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * 24-bit colours the tests search for: the list cursor bar, the highlighted menu item, the
     * menu frame and the scroll latch near the right edge.
     */
    static final int CURSOR = 0xFFC184, HIGHLIGHT = 0xB0B0FF, MENU_FRAME = 0x800040, LATCH = 0x868686;

    /**
     * Stopped by j6 so that the next page load gets no answer.
     */
    static HttpServer scores;
    static DisplayAccess display;
    /**
     * Every helper paints, lists commands of and reads fields from this one object, so the tests
     * assume the MIDlet keeps reusing it for the list, menus and pages.
     */
    static Displayable canvas;

    @BeforeClass
    public static void start () throws Exception {
        // Port 0 lets the OS pick a free port; the real one is read back from getAddress for the
        // proxy setting.
        scores = ScoresServer.start (0);
        System.setProperty ("http.proxyHost", "127.0.0.1");
        System.setProperty ("http.proxyPort", "" + scores.getAddress ().getPort ());
        // The loop below polls every 50 ms, up to 100 times, until the emulator has a current
        // screen; if none appears, canvas stays null and every test fails on first use.
        Headless.main (new String[] {"--appclasspath", "target/classes", "Futbol"});
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep (50);
            display = MIDletBridge.getMIDletAccess ().getDisplayAccess ();
            canvas = display == null ? null : display.getCurrent ();
        }
    }

    @Test
    public void j1_startShowsSplashThenChampionshipList () throws Exception {
        // The splash screen is white at the bottom centre, and waitFor then holds until the list's
        // Ok command is added.
        assertEquals (0xFFFFFF, new Screen ().getPixel (canvas.getWidth () / 2, canvas.getHeight () - 1));
        waitFor ("[Ok]");
        Screen list = new Screen ();
        assertEquals (0xEEEEEE, list.getPixel (canvas.getWidth () / 2, canvas.getHeight () - 1));
        // With nothing pressed, the cursor bar sits on the first row, starting at y 18.
        assertEquals (18, list.firstY (canvas.getWidth () / 2, CURSOR));
    }

    @Test
    public void j2_browseListScrollsWrapsAndJumps () throws Exception {
        int x = canvas.getWidth () / 2;
        // Each DOWN moves the cursor 18 px, so after seven presses row 7 starts at 18 + 126 = 144.
        for (int i = 0; i < 7; i++) {
            key (DOWN);
        }
        assertEquals (18 + 18 * 7, new Screen ().firstY (x, CURSOR));
        key (DOWN);    // 9-й чемпионат: список прокручен, курсор внизу
        assertEquals (18 + 18 * 7, new Screen ().firstY (x, CURSOR));
        // tableIndex is the selected championship counted from 0.
        assertEquals (8, field ("tableIndex"));
        // DOWN on the last of the nine entries wraps to index 0 and the cursor jumps back to the
        // top.
        key (DOWN);
        assertEquals (18, new Screen ().firstY (x, CURSOR));
        assertEquals (0, field ("tableIndex"));
        // UP on index 0 wraps to the last entry, with the list scrolled so the cursor stays on the
        // bottom row.
        key (UP);
        assertEquals (18 + 18 * 7, new Screen ().firstY (x, CURSOR));
        assertEquals (8, field ("tableIndex"));

        key ('3');     // Кубок UEFA: меню из 3 пунктов
        assertEquals (2, field ("tableIndex"));
        assertEquals (68, new Screen ().firstY (x, MENU_FRAME));
        // UP from the first menu item wraps to the last one, Cancel, and FIRE on it returns to the
        // list with the cursor left on index 2, at y 54.
        key (UP);
        key (FIRE);
        assertEquals (18 + 18 * 2, new Screen ().firstY (x, CURSOR));
        // A four-item menu's frame starts higher than the three-item one, at 61 instead of 68.
        key ('9');     // Украина: меню из 4 пунктов
        assertEquals (8, field ("tableIndex"));
        assertEquals (61, new Screen ().firstY (x, MENU_FRAME));
        key (UP);
        key (FIRE);
        assertEquals (18 + 18 * 7, new Screen ().firstY (x, CURSOR));
        // Leaves index 0 selected for j3.
        key (DOWN);
    }

    @Test
    public void j3_menuMovesWrapsAndCancels () throws Exception {
        int x = canvas.getWidth () / 2;
        // okCommand opens the menu of the selected championship; its first item is highlighted at
        // y 63 and items are 13 px apart.
        display.commandAction ((Command) field ("okCommand"), canvas);    // Россия
        assertEquals (63, new Screen ().firstY (x, HIGHLIGHT));
        key (DOWN);
        // '8' moves down like DOWN, so two moves reach item 2 at y 89.
        key ('8');
        assertEquals (63 + 13 * 2, new Screen ().firstY (x, HIGHLIGHT));
        // Two more moves from item 2 wrap to item 0, which shows that this menu has four items.
        key (DOWN);
        key (DOWN);
        assertEquals (63, new Screen ().firstY (x, HIGHLIGHT));
        key (UP);      // Отмена
        assertEquals (63 + 13 * 3, new Screen ().firstY (x, HIGHLIGHT));
        // okCommand on Cancel closes the menu, and the cursor is back on row 0.
        display.commandAction ((Command) field ("okCommand"), canvas);
        assertEquals (18, new Screen ().firstY (x, CURSOR));

        key (DOWN);    // Лига Чемп.: без «Бомбардиров»
        key (FIRE);
        // In this three-item menu, '2' moves up and wraps from the first item to the last, at 70 +
        // 26.
        key ('2');
        assertEquals (70 + 13 * 2, new Screen ().firstY (x, HIGHLIGHT));
        key ('8');
        assertEquals (70, new Screen ().firstY (x, HIGHLIGHT));
        // '2' and FIRE pick Cancel again; the list returns with index 1 still selected, at y 36.
        key ('2');
        key (FIRE);
        assertEquals (18 + 18, new Screen ().firstY (x, CURSOR));
        assertEquals ("[Ok]", commands ());
        key (UP);
    }

    @Test
    public void j4_loadsDecodesAndWrapsPages () throws Exception {
        // '1' jumps to index 0 and opens its menu; FIRE picks its first item.
        key ('1');
        key (FIRE);    // Таблица
        // Checked at once, before the reply arrives: while loading, the canvas is black 16 px
        // above the bottom edge.
        assertEquals (0, new Screen ().getPixel (canvas.getWidth () / 2, canvas.getHeight () - 16));
        // Menu and Back appear only once the page has been loaded and decoded.
        waitFor ("[Меню, Назад]");
        // Each vectorRecords element is one drawn line and '#' ends a record, so ", " inside a
        // record marks a long row split into two elements, as in "...1-3" followed by " 1#".
        assertEquals (lookalikes ("[Команда И В Н П Мячи О#, 1. Зенит 2 2 0 0 4-1 6#, 2. Спартак 2 1 0 1 4-2 3#, "
                + "3. Динамо Москва 2 0 1 1 1-3,  1#, 4. Локомотив Москва 2 0 1 1 , 1-4 1#]"), field ("vectorRecords").toString ());

        key (FIRE);
        key (DOWN);    // Результаты
        key (FIRE);
        waitFor ("[Меню, Назад]");
        assertEquals (lookalikes ("[Зенит - Спартак 2:1#, Локомотив Москва - Динамо Мо, сква 1:1#, "
                + "Спартак - Локомотив Москва 3, :0#, Динамо Москва - Зенит 0:2#]"), field ("vectorRecords").toString ());

        // Back to the list, then '9' opens Ukraine's menu; two UPs from item 0 wrap to item 3 and
        // then item 2.
        display.commandAction ((Command) field ("backCommand"), canvas);
        key ('9');
        key (UP);
        key (UP);      // Бомбардиры
        key (FIRE);
        waitFor ("[Меню, Назад]");
        assertEquals (lookalikes ("[1. Кочергин 2#, 2. Коломоец 2#, 3. Тете 2#, 4. Буяльский 1#, 5. Юрченко 1#, 6. Марлос 1#]"),
                field ("vectorRecords").toString ());
        display.commandAction ((Command) field ("backCommand"), canvas);
        assertEquals ("[Ok]", commands ());
    }

    @Test
    public void j5_resultsScrollPageAndReturn () throws Exception {
        // The scroll latch is drawn in the column two pixels from the right edge.
        int x = canvas.getWidth () - 2;
        key ('4');     // Англия, Результаты: 16 строк, на экране 13
        key (DOWN);
        key (FIRE);
        waitFor ("[Меню, Назад]");
        assertEquals (16, field ("nLoaded"));
        // UP at the top does not scroll, so the latch stays at y 0.
        key (UP);
        assertEquals (0, new Screen ().firstY (x, LATCH));
        key (DOWN);
        key ('8');
        // Two rows down puts the latch at 22, so it moves 11 px per row.
        assertEquals (22, new Screen ().firstY (x, LATCH));
        key ('2');
        assertEquals (11, new Screen ().firstY (x, LATCH));
        // RIGHT pages to the end, 16 - 13 = 3 rows down, putting the latch at 3 * 11 = 33.
        key (RIGHT);
        assertEquals (33, new Screen ().firstY (x, LATCH));
        // At the end, DOWN and '6' neither scroll nor wrap.
        key (DOWN);
        key ('6');
        assertEquals (33, new Screen ().firstY (x, LATCH));
        key (LEFT);
        assertEquals (0, new Screen ().firstY (x, LATCH));
        key (RIGHT);
        // '4' pages back like LEFT.
        key ('4');
        assertEquals (0, new Screen ().firstY (x, LATCH));

        key (FIRE);    // меню чемпионата, его Отмена - назад к результатам
        assertEquals ("[]", commands ());
        assertEquals (63, new Screen ().firstY (canvas.getWidth () / 2, HIGHLIGHT));
        // UP to Cancel and '5' confirms like FIRE; the results come back without a reload, with
        // their commands and all 16 records kept.
        key (UP);
        key ('5');
        assertEquals ("[Меню, Назад]", commands ());
        assertEquals (16, ((Vector) field ("vectorRecords")).size ());
        // tableCommand opens the same menu, and Cancel returns to the results scrolled to the top.
        display.commandAction ((Command) field ("tableCommand"), canvas);
        assertEquals (63, new Screen ().firstY (canvas.getWidth () / 2, HIGHLIGHT));
        key (UP);
        key (FIRE);
        assertEquals (LATCH, new Screen ().getPixel (x, 0));

        display.commandAction ((Command) field ("backCommand"), canvas);
        assertEquals ("[Ok]", commands ());
        // The list keeps index 3 selected, its cursor at 18 + 54.
        assertEquals (18 + 18 * 3, new Screen ().firstY (canvas.getWidth () / 2, CURSOR));
    }

    @Test
    public void j6_serverDownAlertsThenList () throws Exception {
        // stop(0) closes the server at once, so the proxy port no longer answers.
        scores.stop (0);
        key (FIRE);
        key (FIRE);    // Таблица
        // A failed load puts an Alert on the display in place of the canvas.
        Alert alert = (Alert) waitForCurrent (Alert.class);
        assertEquals ("Сервер не отвечает", alert.getString ());
        // Once the alert is dismissed, the list is back with only Ok and the cursor on the first
        // row.
        display.commandAction (Alert.DISMISS_COMMAND, alert);
        assertTrue (waitForCurrent (canvas.getClass ()) == canvas);
        assertEquals ("[Ok]", commands ());
        assertEquals (18, new Screen ().firstY (canvas.getWidth () / 2, CURSOR));
    }

    // Нажатие клавиши; ждет, пока очередь событий эмулятора его обработает
    static void key (int code) throws Exception {
        // Only queues the key; callSerially runs its Runnable after the events already queued, so
        // the notify marks the key as handled.
        display.keyPressed (code);
        final Object done = new Object ();
        // The lock is taken before callSerially, so the Runnable blocks until wait releases it and
        // its notify cannot come too early; after 5 s the test goes on anyway.
        synchronized (done) {
            display.getDisplay ().callSerially (new Runnable () {
                public void run () {
                    synchronized (done) {
                        done.notify ();
                    }
                }
            });
            done.wait (5000);
        }
    }

    /**
     * Polls for up to 5 s; when the type never shows up, it returns whatever screen is current, so
     * the caller's assertion fails.
     */
    static Displayable waitForCurrent (Class type) throws Exception {
        for (int i = 0; i < 100 && !type.isInstance (display.getCurrent ()); i++) {
            Thread.sleep (50);
        }
        return display.getCurrent ();
    }

    /**
     * The final assertEquals turns a timeout into a failure that shows both command lists.
     */
    static void waitFor (String commands) throws Exception {
        for (int i = 0; i < 100 && !commands.equals (commands ()); i++) {
            Thread.sleep (50);
        }
        assertEquals (commands, commands ());
    }

    // Подписи команд экрана, в порядке добавления
    static String commands () throws Exception {
        // Looked up on Displayable itself and opened with setAccessible, so it is found whatever
        // its access.
        Method m = Displayable.class.getDeclaredMethod ("getCommands");
        m.setAccessible (true);
        Vector labels = new Vector ();
        // Always asks the canvas, even while an Alert is current.
        Vector list = (Vector) m.invoke (canvas);
        for (int i = 0; i < list.size (); i++) {
            labels.addElement (((Command) list.elementAt (i)).getLabel ());
        }
        // Vector.toString gives the "[Menu, Back]" form that waitFor and the tests compare.
        return labels.toString ();
    }

    static Object field (String name) throws Exception {
        // getDeclaredField only finds fields declared in the canvas's own class, not inherited
        // ones.
        Field f = canvas.getClass ().getDeclaredField (name);
        f.setAccessible (true);
        return f.get (canvas);
    }

    // Латинские двойники, которыми сервер шлет недостающие в коде клиента буквы
    static String lookalikes (String s) {
        // The letters are paired by position, so "Зенит" becomes "Зeнит" with a Latin e.
        String cyr = "аеоАЕКМОТ", latin = "aeoAEKMOT";
        for (int i = 0; i < cyr.length (); i++) {
            s = s.replace (cyr.charAt (i), latin.charAt (i));
        }
        return s;
    }

    // Экран, отрисованный методом paint канваса
    static class Screen {
        /**
         * Size is read when a Screen is built; rgb holds one int per pixel, row by row.
         */
        final int w = canvas.getWidth (), h = canvas.getHeight ();
        final int[] rgb = new int[w * h];

        Screen () throws Exception {
            Image img = Image.createImage (w, h);
            // paint is called directly into an offscreen image, so the result does not wait for
            // the emulator to repaint.
            canvas.getClass ().getMethod ("paint", Graphics.class).invoke (canvas, img.getGraphics ());
            img.getRGB (rgb, 0, w, 0, 0, w, h);
        }

        int getPixel (int x, int y) {
            // The mask drops the alpha byte so values compare with the 24-bit constants.
            return rgb[y * w + x] & 0xFFFFFF;
        }

        /**
         * Scans one column from top to bottom for an exact colour match; a cursor on row 7 gives
         * 144, and no match gives -1.
         */
        int firstY (int x, int color) {
            for (int y = 0; y < h; y++) {
                if (getPixel (x, y) == color) {
                    return y;
                }
            }
            return -1;
        }
    }
}
