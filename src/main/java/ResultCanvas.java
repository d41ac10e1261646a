/*
 * Drives a football-results screen through four states: a splash animation, a list for choosing a
 * championship, a pop-up menu, and a scrollable results table. One thread plays the splash and
 * then keeps repainting; a second thread is started for each download, fetches the chosen page
 * over HTTP, converts its characters and breaks it into screen-width lines. Key presses and soft
 * commands move between the states by changing viewState. The shared fields (viewState, progress,
 * the line vector, the menu indexes) are written by both threads and read by paint without any
 * locking.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResultCanvas extends Canvas implements Runnable, CommandListener {

    // Размеры экрана
    private int W;
    private int H;

    // Анимация заставки
    private int frame;

    // Управление таблицей
    private int cursor_Y;
    /**
     * Used only as the row counter of the list loop in paint.
     */
    private int drawRow;      // Текущая строка при отрисовке списка чемпионатов
    /**
     * Index of the championship drawn in the top visible row; the selected championship is
     * firstRowIndex + cursor_Y, which the key handling keeps equal to tableIndex.
     */
    private int firstRowIndex;
    /**
     * Index of the first result line on screen; key handling keeps it between 0 and nLoaded -
     * rowsOnCanvas.
     */
    private int lastScrolledRow;
    /**
     * Set again by each paint: H / inc - 1 (capped at the list length) for the list, H / 13 for
     * results. Key handling uses the value from the last paint.
     */
    private int rowsOnCanvas;

    // Состояние
    private int viewState;

    // Выбор чемпионата
    private int tableIndex;

    /**
     * Number of display lines in vectorRecords after the last successful load.
     */
    private int nLoaded;

    // Выбранный пункт меню и подсветка в меню
    private int menuItem;
    /**
     * Row of the highlight bar in the menu. It moves in step with menuItem, so both hold the same
     * value.
     */
    private int menuHighlight;

    // Анимация
    private boolean demo_end = false;
    /**
     * True once a table has been shown. It decides whether cancelling the menu returns to the
     * results or to the list. Only the back command clears it.
     */
    private boolean resultsLoaded = false;
    private Thread  thread_animator;
    /**
     * Set by startLoading and cleared at the end of the load branch of run.
     */
    private Thread  thread_for_load;

    // Картинки
    private Image imgBar [];
    /**
     * A horizontal strip of 11-pixel icons, one per championship in list order.
     */
    private Image imgIconStrip;   // Полоса маленьких иконок

    /**
     * Index-aligned with codes and with the icons loaded by imgLoad. tableIndex selects from all
     * of them.
     */
    private final String[] championships = {"Россия",     // Имена чемпионатов
                                            "Лига Чемп.",
                                            "Кубок UEFA",
                                            "Англия",
                                            "Италия",
                                            "Испания",
                                            "Германия",
                                            "Франция",
                                            "Украина"};

    /**
     * Sent as the query parameter of the download.
     */
    private final String[] codes = {"russia",    // Чемпионаты
                                    "chl",
                                    "uefa",
                                    "england",
                                    "italy",
                                    "spain",
                                    "germany",
                                    "france",
                                    "pfl_ua"};
    /**
     * Page names chosen by the menu item: item 0, 1 or 2 selects the entry with the same index.
     */
    private final String[] urls = {"futbol3",
                                   "futbol32",
                                   "futbol33"};

    private MIDlet midlet = null;

    /**
     * Whole decoded response of the last successful load.
     */
    private String responce = null;

    // Значения глобальных переменных по умолчанию
    private void init_variables() {
        // Resets navigation to the championship list. It does not touch resultsLoaded or the soft
        // commands; callers add those themselves.
        cursor_Y = 0;
        menuHighlight = 0;
        viewState = CHOOSE;
        firstRowIndex = 0;
        tableIndex = 0;
        menuItem = 0;
        thread_for_load = null;
    }

    // Конструктор
    public ResultCanvas (MIDlet midlet) {
        // Must come before the animator starts, so that run sees viewState == CHOOSE and takes the
        // animation branch.
        init_variables();
        W = getWidth ();
        H = getHeight ();
        this.midlet = midlet;

        progress = 0;
        demo_end = false;

        // Nine slots hold the seven splash frames first. imgLoad later fills all nine with
        // championship icons.
        imgBar = new Image[9];

        // If an image is missing, the exception is swallowed and the remaining slots stay null.
        try {
            for (int i = 0; i < 7; i++) {
                imgBar[i] = Image.createImage("/1" + (i + 1) + ".png");
            }
            imgIconStrip = Image.createImage("/1.png");
        } catch (IOException e) {
        }

        frame = 0;
        // This thread is the splash animator and later the periodic repaint loop.
        thread_animator = new Thread (this);
        thread_animator.start();

        font = new BitmapFont(0, 0, W, H);
        vectorRecords = new Vector();
        okCommand = new Command("Ok", Command.OK, 1);
        tableCommand = new Command("Меню", Command.OK, 1);
        backCommand = new Command("Назад", Command.BACK, 1);
    }

    // Константы
    private final int CHOOSE = 0;
    /**
     * These states are constant variables, so their values are usable in init_variables even
     * though it runs before this declaration is reached.
     */
    private final int LOADING = 1;
    private final int RESULT = 2;
    private final int TABLE = 3;

    // Методы отображения всех стадий таблицы

    public final void paint (Graphics g) {
        // Заставка
        if (!demo_end) {
            // The splash clears to white and centres frame number frame. The seventh frame (index
            // 6) ends the splash.
            g.setColor (255, 255, 255);
            g.fillRect (0, 0, W, H);
            g.drawImage (imgBar[frame], W / 2, H / 2, (Graphics.HCENTER | Graphics.VCENTER));
            // demo_end is set while painting the last frame, which stops the animator's first
            // loop.
            if (frame == 6) {
                demo_end = true;
                return;
            }
        }

        // Выбор чемпионата
        else if (viewState == CHOOSE) {

            // Задаем количество видимых на экране строк
            rowsOnCanvas = (H / inc) - 1;

            // With nine championships and H = 160, 160 / 18 - 1 = 7 rows are shown. A tall screen
            // is capped at 9.
            if (rowsOnCanvas > championships.length) {
                rowsOnCanvas = championships.length;
            }

            g.setColor (238, 238, 238);
            g.fillRect (0, 0, W, H );

            // Отрисовка курсора
            g.setColor (255, 193, 132);
            // The highlight sits one row step below the title: for cursor_Y = 2 its top is 15 + 36
            // + 3 = 54.
            g.fillRect (cellX, 15 + inc * cursor_Y + 3, W - cellX, 15);

            // Заголовок окна
            font.drawString (g, "Выберите чемпионат", 5, 3);

            g.setColor (177, 177, 177);
            g.drawLine (0, 14, W, 14);

            // Only rows firstRowIndex to firstRowIndex + rowsOnCanvas - 1 are drawn. Screen row k
            // is at inc * (k + 1).
            for (drawRow = firstRowIndex; drawRow < rowsOnCanvas + firstRowIndex; drawRow++) {

                // Рисуем значки чемпионатов
                g.drawImage (imgBar[drawRow], 5, 15 + inc * (drawRow + 1 - firstRowIndex), (Graphics.LEFT | Graphics.BOTTOM));
                // Рисуем чемпионат
                font.drawString (g, championships[drawRow], 38, 3 + inc * (drawRow + 1 - firstRowIndex));

                // Иконка справа: нужный кадр из полосы иконок
                g.setClip (W - 15, 2 + inc * (drawRow + 1 - firstRowIndex), 11, 11);
                // The clip leaves an 11x11 window. Shifting the strip left by drawRow * 11 shows
                // icon number drawRow in that window; for row 3 the strip starts 33 pixels further
                // left.
                g.drawImage (imgIconStrip, W - 15 - drawRow * 11, 2 + inc * (drawRow + 1 - firstRowIndex), (Graphics.LEFT | Graphics.TOP));

                // Restores the full clip so later drawing is not cut to the icon window.
                g.setClip (0, 0, W, H);
            }
        }

        else if (viewState == LOADING) {
            g.setColor (238, 238, 238);
            g.fillRect (0, H - 20, W, 20);

            g.setColor (0, 0, 0);
            g.drawRect (0, H - 16, W - 1, 15);

            g.setColor (130, 192, 255);
            // progress counts three connection steps and then one step per parsed line. Before the
            // line count is known, each step fills a tenth of the bar.
            int wave = (W - 2) / 10;
            int maxWidth = wave * progress;

            // Ширина полосы зависит от количества строк в ответе
            if (divider != 0) {
                // Once divider holds the number of lines, the first three steps keep their tenths
                // and the rest share the remaining width. With W = 128, wave = 12 and divider = 20
                // give ppc = 90 / 20 = 4, so progress 13 fills 36 + 40 = 76 pixels.
                int ppc = (W - 2 - wave * 3) / divider;
                maxWidth = wave * 3 + ppc * (progress - 3);
                if (divider <= progress - 3) {
                    maxWidth = W - 2;
                }
            }
            g.fillRect (1, H - 15, maxWidth, 14);

            g.setColor (70, 70, 70);
            int marginString = 0;

            if (progress > 3) {
                // After the third step, the byte count is shown centred. byteCount is set once the
                // whole body has been read.
                marginString = (W - font.stringWidth ("Загружено " + byteCount + " байт")) / 2;
                font.drawString (g, "Загружено " + byteCount + " байт", marginString, H - 13);
            }
            else {
                marginString = (W - font.stringWidth ("Загрузка")) / 2;
                font.drawString (g, "Загрузка", marginString, H - 13);
            }
        }

        else if (viewState == RESULT) {

            // Bottom edge of the previous band, starting above the screen so that the first band
            // begins at the top.
            int row = -1;

            // Each result line takes 13 pixels.
            rowsOnCanvas = H / 13;

            boolean oddRow = true; // Признак нечетной строки

            g.setColor (255, 255, 255);

            g.fillRect (0, 0, W , H);

            // A line containing '#' closes a band. The area from the previous band edge down to
            // this line is filled in alternating greys and underlined in black, which groups lines
            // into blocks.
            for (int j = 0; j < rowsOnCanvas && j + lastScrolledRow < nLoaded - 1; j++) {
                if (((String) vectorRecords.elementAt (j + lastScrolledRow)).indexOf ("#") != -1) {
                    if (oddRow) {
                        g.setColor (238, 238, 238);
                        oddRow = false;
                    }

                    else {
                        g.setColor (210, 210, 210);
                        oddRow = true;
                    }

                    // Fills from the previous edge down to just under line j.
                    g.fillRect (0, row + 1 - 2, W - 4, 13 * (j + 1) - row - 1);
                    g.setColor (0, 0, 0);
                    g.drawLine (0, 13 * (j + 1) - 2, W - 4, 13 * (j + 1) - 2);
                    row = 13 * (j + 1);
                }
            }

            // Whatever follows the last '#' line gets the next shade, down to the bottom of the
            // screen.
            if (oddRow) {
                g.setColor (238, 238, 238);
            }

            else {
                g.setColor (210, 210, 210);
            }

            g.fillRect (0, row + 1 - 2, W - 4, H - (row + 1 - 2));
            // Text is drawn over the bands with the '#' markers replaced by spaces.
            for (int m = 0; m < rowsOnCanvas && m < nLoaded; m++) {
                font.drawString (g, ((String) vectorRecords.elementAt (m + lastScrolledRow)).replace ('#', ' '),
                        2, 13 * m);
            }

            // Полоса справа как деление между таблицей и скроллером
            g.setColor (177, 177, 177);
            g.drawLine (W - 4, 0, W - 4, H);

            g.setColor (134, 134, 134);
            // When every line fits on screen, the whole track is filled as the slider.
            if (nLoaded <= rowsOnCanvas) {
                g.fillRect (W - 3, 0, 3, H);
            }

            else {

                // Бегунок скроллбара
                int latchHeight = H * rowsOnCanvas / nLoaded;
                if (latchHeight == H) {
                    latchHeight = -10;
                }

                // The slider height is proportional to the visible share, and its position to the
                // scroll offset. With H = 160, 12 rows and 48 lines the height is 40, and the top
                // is 120 * lastScrolledRow / 36, reaching 120 at the last offset.
                int latchY = (H - latchHeight) * lastScrolledRow / (nLoaded - rowsOnCanvas);
                g.fillRect (W - 3, latchY, 3, latchHeight);

            }
        }

        // Меню таблицы
        else if (viewState == TABLE) {
            drawTable (g);
        }
    }

    /**
     * Draws a centred pop-up over whatever is already on screen. It clears only its own box, so
     * the list painted just before stays visible around it.
     */
    private void drawTable (Graphics g) {
        g.setColor (255, 255, 255);
        int tableHeight;
        int windowHeight;
        int off;
        // Championships 1 and 2 have three items (no top-scorers entry), others four. Each item
        // adds 13 pixels, and off is the offset of the last item, Cancel.
        if (tableIndex == 1 || tableIndex == 2) {
            tableHeight = 45;
            windowHeight = 41;
            off = 26;
        }
        else {
            tableHeight = 58;
            windowHeight = 54;
            off = 39;
        }
        // The box is two pixels larger than the frame on each side so it covers the frame edge.
        g.fillRect (W / 2 - 42, H / 2 - tableHeight / 2, 83, tableHeight - 1);
        g.setColor (0x80, 0, 0x40);
        g.drawRect (W / 2 - 40, H / 2 - windowHeight / 2, 79, windowHeight - 1);
        g.setColor (0xB0, 0xB0, 0xFF);
        g.fillRect (W / 2 - 38,
                H / 2 - windowHeight / 2 + 2 + 13 * menuHighlight,
                76, 11);
        // И название меню
        font.drawString (g, "Таблица", W / 2 - 34, H / 2 - windowHeight / 2 + 3);
        font.drawString (g, "Результаты", W / 2 - 34, H / 2 - windowHeight / 2 + 3 + 13);
        // The third item is shown only for championships with four menu items.
        if (tableIndex != 1 && tableIndex != 2) {
            font.drawString (g, "Бомбардиры", W / 2 - 34, H / 2 - windowHeight / 2 + 3 + 13 * 2);
        }
        font.drawString (g, "Отмена", W / 2 - 34, H / 2 - windowHeight / 2 + 3 + off);
    }

    /**
     * Shared by both threads; viewState chooses the branch. startLoading sets LOADING before
     * starting a loader, while the animator starts in CHOOSE.
     */
    public final void run() {
        if (viewState == LOADING) {    // Вьюстейт устанавливается объектом, который запускает поток
            progress = 0;
            byteCount = 0;
            lastScrolledRow = 0;

            String url;
            // menuItem is read here before it is reset below. The cancel item never reaches
            // startLoading, so menuItem is within the urls array.
            url = "http://scores.example/bol/futbol/" + urls[menuItem] + ".php?param1=" + codes[tableIndex];

            // The menu reopens on its first item after the download.
            menuItem = 0;

            menuHighlight = 0;

            try {
                conn = (HttpConnection) Connector.open (url);
                progress++;
                repaint ();

                conn.setRequestMethod (HttpConnection.GET);
                progress++;
                repaint ();

                int responseCode = conn.getResponseCode ();

                // Работаем в сети

                if (responseCode == HttpConnection.HTTP_OK) {

                    progress++;
                    repaint ();

                    try {
                        Thread.sleep (100);
                    } catch (InterruptedException e) { }

                    in = conn.openInputStream ();

                    StringBuffer sb = new StringBuffer ();
                    int chr;

                    // Each byte becomes one char with no charset decoding. convertChars then
                    // remaps the characters.
                    while ((chr = in.read ()) != -1) {
                        sb.append ((char) chr);
                    }

                    in.close ();

                    responce = sb.toString ();
                    conn.close ();

                    // Shown by the progress bar as the loaded size.
                    byteCount = responce.length ();

                    char[] ch = responce.toCharArray ();

                    // Each '/' ends one line, so divider becomes the line count that scales the
                    // progress bar while splitIntoLines runs.
                    for (int j = 0; j < ch.length; j++) {
                        if (ch[j] == '/') {
                            divider++;
                        }
                    }
                    // Fills vectorRecords and advances progress once per '/'.
                    splitIntoLines (responce);
                    try {
                        Thread.sleep (100);
                    } catch (InterruptedException e) { }
                    // Switching to RESULT only after the lines are stored keeps paint from reading
                    // a partly built vector.
                    nLoaded = vectorRecords.size ();
                    viewState = RESULT;
                    resultsLoaded = true;
                    addCommand (tableCommand);
                    addCommand (backCommand);
                    // Cleared so the next download starts with the bar counting in tenths.
                    divider = 0;
                }

                else {    // Не хочет нам сервер ничего отдавать
                    // A non-200 reply shows an alert through the MIDlet, cast to Futbol, and
                    // returns to the list with the Ok command.
                    conn.close ();
                    conn = null;
                    ((Futbol) midlet).showAlert ("Сервер не отвечает");
                    // Resets to the list. resultsLoaded keeps its old value.
                    init_variables ();
                    addCommand (okCommand);
                }
            }

            // Возникли проблемы с сетью

            catch (IOException ioe) {
                conn = null;
                ((Futbol) midlet).showAlert ("Сервер не отвечает");
                init_variables ();
                addCommand (okCommand);
            }
            // The loader thread ends here. The animator thread keeps repainting.
            thread_for_load = null;
        }

        // Работаем с анимацией

        else {
            // The first four frames last 150 ms each, and later frames one second. The loop ends
            // when paint sets demo_end on frame 6.
            while (! (demo_end))
            {
                frame++;
                repaint ();

                try {
                    if (frame < 5) {
                        Thread.sleep (150);
                    }

                    else {
                        Thread.sleep (1000);
                    }
                } catch (InterruptedException e) { }
            }
            // Replaces the splash frames with the nine championship icons used by the list.
            imgLoad ();

            try {
                Thread.sleep (100);
            } catch (InterruptedException e) { }

            // Commands and the listener are installed only after the splash, so soft keys do
            // nothing during it.
            addCommand (okCommand);
            setCommandListener (this);

            // Основной цикл перерисовки
            while (demo_end) {
                // Repaints every 100 ms for the rest of the canvas's life. During LOADING the
                // loader thread drives repaints itself.
                if (viewState != LOADING) {
                    repaint ();
                }

                try {
                    Thread.sleep (100);
                } catch (InterruptedException e) { }
            }
        } // else
    }

    // Сдвигает курсор списка чемпионатов вниз на заданное число строк
    private void moveCursorDown (int steps) {
        // Steps the cursor down, scrolling the list when it is on the last visible row and
        // wrapping to the top at the end. With 7 visible rows and 8 steps, the cursor reaches row
        // 6 after 6 steps, then firstRowIndex goes to 1 and 2, which shows championship 8 at the
        // bottom.
        for (int j = 0; j < steps; j++) {
            if (cursor_Y == rowsOnCanvas - 1) {
                if (firstRowIndex == championships.length - rowsOnCanvas) {
                    firstRowIndex = 0;
                    cursor_Y = 0;
                }

                else {
                    firstRowIndex++;
                }
            }

            else {
                cursor_Y ++;
            }
        }
    }

    /**
     * n is a raw key code, compared with the local UP, DOWN and FIRE values and with digit codes.
     * In the list, digits 1 to 9 select that championship directly.
     */
    public final void keyPressed (int n) {
        // Нажата клавиша в меню с чемпионатами
        if (viewState == CHOOSE) {
            switch (n) {
                case FIRE:
                    viewState = TABLE;
                    break;
                case UP:
                    // tableIndex wraps from 0 to the last championship, and the view jumps to show
                    // the last rows with the cursor at the bottom.
                    tableIndex--;
                    if (tableIndex < 0) {
                        tableIndex = championships.length - 1;
                    }
                    // The cursor moves within the screen until it reaches the top row, and only
                    // then does the list scroll.
                    if (cursor_Y == 0) {
                        if (firstRowIndex == 0) {
                            firstRowIndex = championships.length - rowsOnCanvas;
                            cursor_Y = rowsOnCanvas - 1;
                        }
                        else {
                            firstRowIndex--;
                        }
                    }
                    else {
                        cursor_Y--;
                    }
                    break;
                case DOWN:
                    tableIndex++;
                    if (tableIndex > championships.length - 1) {
                        tableIndex = 0;
                    }
                    if (cursor_Y == rowsOnCanvas - 1) {
                        if (firstRowIndex == championships.length - rowsOnCanvas) {
                            firstRowIndex = 0;
                            cursor_Y = 0;
                        }
                        else {
                            firstRowIndex++;
                        }
                    }
                    else {
                        cursor_Y ++;
                    }
                    break;
                // Repainting and servicing the repaint before switching to TABLE draws the list
                // with the new cursor, and the menu is then drawn over it.
                case '1':
                    tableIndex = 0;
                    cursor_Y = 0;
                    firstRowIndex = 0;
                    repaint ();
                    serviceRepaints ();
                    viewState = TABLE;
                    break;
                case '2':
                    tableIndex = 1;
                    cursor_Y = 1;
                    firstRowIndex = 0;
                    repaint ();
                    serviceRepaints ();
                    viewState = TABLE;
                    break;
                case '3':
                    tableIndex = 2;
                    cursor_Y = 2;
                    firstRowIndex = 0;
                    repaint ();
                    serviceRepaints ();
                    viewState = TABLE;
                    break;
                case '4':
                    tableIndex = 3;
                    cursor_Y = 0;
                    firstRowIndex = 0;
                    // Championships 4 to 9 may lie below the visible rows, so the cursor is
                    // stepped down from the top so that scrolling happens as on repeated DOWN
                    // presses.
                    moveCursorDown (3);
                    repaint ();
                    serviceRepaints ();
                    viewState = TABLE;
                    break;
                case '5':
                    tableIndex = 4;
                    cursor_Y = 0;
                    firstRowIndex = 0;
                    moveCursorDown (4);
                    repaint ();
                    serviceRepaints ();
                    viewState = TABLE;
                    break;
                case '6':
                    tableIndex = 5;
                    cursor_Y = 0;
                    firstRowIndex = 0;
                    moveCursorDown (5);
                    repaint ();
                    serviceRepaints ();
                    viewState = TABLE;
                    break;
                case '7':
                    tableIndex = 6;
                    cursor_Y = 0;
                    firstRowIndex = 0;
                    moveCursorDown (6);
                    repaint ();
                    serviceRepaints ();
                    viewState = TABLE;
                    break;
                case '8':
                    tableIndex = 7;
                    cursor_Y = 0;
                    firstRowIndex = 0;
                    moveCursorDown (7);
                    repaint ();
                    serviceRepaints ();
                    viewState = TABLE;
                    break;
                case '9':
                    tableIndex = 8;
                    cursor_Y = 0;
                    firstRowIndex = 0;
                    moveCursorDown (8);
                    repaint ();
                    serviceRepaints ();
                    viewState = TABLE;
                    break;
            }
        }

        // Нажата клавиша во фрейме с результатами

        else if (viewState == RESULT) {
            // Scrolls the result lines. The 2 and 8 keys move by one line, and the 4 and 6 keys
            // move by a whole screen.
            switch (n) {
                case UP:
                case KEY_NUM2:
                    lastScrolledRow--;
                    if (lastScrolledRow < 0) {
                        lastScrolledRow = 0;
                    }
                    break;
                case DOWN:
                case KEY_NUM8:
                    lastScrolledRow++;
                    // The upper bound is applied first. When nLoaded is smaller than a screen that
                    // bound is negative, and the next check lifts it to 0.
                    if (lastScrolledRow > nLoaded - rowsOnCanvas) {
                        lastScrolledRow = nLoaded - rowsOnCanvas;
                    }
                    if (lastScrolledRow < 0) {
                        lastScrolledRow = 0;
                    }
                    break;
                // Key codes -3 and -4 page up and down like 4 and 6.
                case (UP - 2):
                case KEY_NUM4:
                    lastScrolledRow -= rowsOnCanvas;
                    if (lastScrolledRow < 0) {
                        lastScrolledRow = 0;
                    }
                    break;
                case (DOWN - 2):
                case KEY_NUM6:
                    lastScrolledRow += rowsOnCanvas;
                    if (lastScrolledRow > nLoaded - rowsOnCanvas) {
                        lastScrolledRow = nLoaded - rowsOnCanvas;
                    }
                    if (lastScrolledRow < 0) {
                        lastScrolledRow = 0;
                    }
                    break;
                // Opening the menu removes the result commands. Choosing Cancel there adds them
                // back.
                case FIRE:
                case KEY_NUM5:
                    removeCommand (tableCommand);
                    removeCommand (backCommand);
                    viewState = TABLE;
                    repaint ();
                    break;
            }
        }

        // Нажата клавиша в меню таблицы
        else if (viewState == TABLE) {
            switch (n) {
                case KEY_NUM2:
                case UP:
                    // The item wraps at 3 for four-item menus and at 2 for three-item menus, and
                    // the highlight follows the same rule.
                    menuItem--;
                    if (menuItem < 0) {
                        if (tableIndex != 1 && tableIndex != 2) {
                            menuItem = 3;
                        }
                        else {
                            menuItem = 2;
                        }
                    }
                    menuHighlight--;
                    if (menuHighlight < 0) {
                        if (tableIndex != 1 && tableIndex != 2) {
                            menuHighlight = 3;
                        }
                        else {
                            menuHighlight = 2;
                        }
                    }
                    break;
                case KEY_NUM8:
                case DOWN:
                    menuItem++;
                    if (tableIndex != 1 && tableIndex != 2) {
                        if (menuItem > 3) {
                            menuItem = 0;
                        }
                    }
                    else {
                        if (menuItem > 2) {
                            menuItem = 0;
                        }
                    }
                    menuHighlight++;
                    if (tableIndex != 1 && tableIndex != 2) {
                        if (menuHighlight > 3) {
                            menuHighlight = 0;
                        }
                    }
                    else {
                        if (menuHighlight > 2) {
                            menuHighlight = 0;
                        }
                    }
                    break;
                case FIRE:
                case KEY_NUM5:

                    // У Лиги Чемпионов и Кубка UEFA нет пункта «Бомбардиры»
                    if (tableIndex != 1 && tableIndex != 2)  {
                        // Item 3 is Cancel in the four-item menu. It returns to the table if one
                        // is loaded, otherwise to the list.
                        if (menuItem == 3) {
                            menuItem = 0;
                            menuHighlight = 0;
                            // Adds the commands back, since they were removed when the menu
                            // opened.
                            if (resultsLoaded) {
                                viewState = RESULT;
                                addCommand (tableCommand);
                                addCommand (backCommand);
                                return;
                            }

                            else {
                                viewState = CHOOSE;
                                return;
                            }
                        }

                        else {
                            // Items 0 to 2 start a download of the page selected by menuItem.
                            startLoading ();
                            return;
                        }
                    }

                    else {
                        if (menuItem == 2) {
                            menuItem = 0;
                            menuHighlight = 0;
                            if (resultsLoaded) {
                                viewState = RESULT;
                                addCommand (tableCommand);
                                addCommand (backCommand);
                                return;
                            }
                            else {
                                viewState = CHOOSE;
                                return;
                            }
                        }
                        else {
                            startLoading ();
                        }
                    }
                    break;
            }
        }
    }

    // Запускает загрузку выбранной таблицы в отдельном потоке
    private void startLoading () {
        // Removes whichever soft commands are currently shown: Ok while on the list, or Menu and
        // Back over a table.
        if (!resultsLoaded) {
            removeCommand (okCommand);
        }
        else {
            removeCommand (backCommand);
            removeCommand (tableCommand);
        }
        // LOADING must be set before the thread starts, so that run takes the download branch.
        viewState = LOADING;
        repaint ();
        thread_for_load = new Thread (this);
        thread_for_load.start ();
    }

    /**
     * Rebuilds vectorRecords from the response. Each '/'-terminated record becomes one or more
     * lines no wider than the screen. Text after the last '/' is not added.
     */
    private void splitIntoLines(String s) {

        repaint ();

        // Old lines are dropped, so a new load replaces the previous table.
        if (! (vectorRecords.isEmpty ())) {
            vectorRecords.removeAllElements ();
        }

        // Преобразуем в кириллицу данные от сервера

        String rest = convertChars (s);

        StringBuffer part = new StringBuffer ("");
        StringBuffer dest = new StringBuffer ("");

        int index;
        int added = 0;
        // Разбиваем ответ на строки, длинные строки переносим
        while ((index = rest.indexOf ("/")) != -1) {

            // dest holds the current record without its '/'.
            dest.append (rest.substring (0, index));

            // A record narrower than W - 5 is stored whole.
            if (font.stringWidth (dest.toString ()) < W - 5) {
                vectorRecords.addElement (dest.toString ());
            }

            else {
                int p = 0;
                int count = 0;

                do {
                    // Wider records are wrapped one char at a time. added is where the current
                    // piece starts in dest and p is the offset within it, so added + p is the char
                    // being appended.
                    part.append (dest.toString ().substring (added + p, added + p + 1));

                    // The piece is stored as soon as it exceeds W - 13, including the char that
                    // made it too wide. added moves past that char and p restarts at 0. For
                    // "abcdef" breaking after four chars, "abcd" is stored and added becomes 4.
                    if (font.stringWidth (part.toString ()) > W - 13) {
                        vectorRecords.addElement (part.toString ());

                        part.delete (0, part.length ());
                        added = added + p + 1;
                        p = -1;
                    }
                    p++;
                    count++;
                } while (count != dest.length ());

                // The tail that did not overflow becomes the last line of the record.
                if (part.length () > 0) {
                    vectorRecords.addElement (part.toString ());
                    part.delete (0, part.length ());
                }

                // Reset so the next wide record starts at offset 0.
                added = 0;
            }

            dest.delete (0, dest.length ());
            // Drops the processed record and its '/' before looking for the next one.
            rest = rest.substring (index + 1, rest.length ());
            // One step per record, matching the '/' count placed in divider.
            progress++;
            repaint ();
        }
    }

     /**
      * Replaces each char found in latin with the char at the same index in cyr and copies every
      * other char unchanged. The two arrays must stay index-aligned.
      */
     private static String convertChars (String unchanged) {
        boolean isDone = false;
        StringBuffer sb = new StringBuffer("");
        int len = unchanged.length();

        char latin[] = new char [] { 'b', 'v', 'g', 'd', 'z', 'i', 'j', 'k',
                'l', 'n', 'm', 'p', 'r', 's', 't', 'u', 'f', 'h', '"', 'y',
                'B', 'V', 'G', 'D', 'Z', 'I', 'J', 'L', 'N', 'P', 'R', 'S',
                'U', 'F', 'H', '@', '$', '%', '^', '&', 'Y', '*', '~', '=', '\\', '!', '?', '<', '>', '{', '}', '[', ']'};

        char cyr[] = new char [] { 0x431, 0x432,
                0x433, 0x434, 0x437, 0x438, 0x439, 0x43A,
                0x43B, 0x43D, 0x43C, 0x43F, 0x440, 0x441,
                0x442, 0x443, 0x444, 0x445, 0x44A, 0x44B,
                0x411, 0x412, 0x413, 0x414, 0x417, 0x418,
                0x419, 0x41B, 0x41D, 0x41F, 0x420, 0x421, 0x423, 0x424,
                0x425, 0x416, 0x426, 0x427, 0x428,
                0x429, 0x42B, 0x42D, 0x42E, 0x42F, 0x436, 0x446,
                0x447, 0x448, 0x449, 0x44C, 0x42C, 0x44E, 0x44F};

        // Linear search per character. The first match wins, so a char listed twice would use its
        // first entry.
        for (int i = 0; i != len; i++)
        {
            for (int j = 0; j < latin.length; j++)
            {
                if (unchanged.charAt(i) == latin[j]) {
                    sb.append(cyr[j]);
                    isDone = true;
                    break;
                }
            }
            // Characters with no match pass through unchanged.
            if (isDone == false) sb.append(unchanged.charAt(i));

            isDone = false;
        }
        return sb.toString ();

    }

    // Иконки чемпионатов
    private void imgLoad () {
        // Fills the nine icon slots. A missing file stops the loop and leaves the remaining slots
        // holding splash frames.
        try {
            for (int i = 0; i < 9; i++) {
                imgBar[i] = Image.createImage("/i" + i + ".png");
            }
        }
        catch(IOException ioe) {
        }
    }

    private Command backCommand;
    private Command okCommand;
    private Command tableCommand;

    // Сетевое соединение и его входной поток
    private HttpConnection conn;
    private InputStream in;

    /**
     * These shadow Canvas's game-action constants with raw key codes. Being constant variables,
     * they can serve as case labels in keyPressed.
     */
    private final int UP    = -1;
    private final int DOWN  = -2;
    private final int FIRE  = -5;

    /**
     * Incremented by run and splitIntoLines, and drawn by the LOADING branch of paint.
     */
    private int progress;     // Ход загрузки

    private int byteCount;    // Кол-во загруженных байт информации
    /**
     * Zero except during the parse of a response. A value of zero switches paint to the fixed
     * tenths bar.
     */
    private int divider;      // Количество строк в ответе
    private BitmapFont font;
    private Vector vectorRecords = null;

    /**
     * Left edge of the list cursor, just right of the championship icons.
     */
    private final int cellX = 33;
    /**
     * Height of one championship row in pixels.
     */
    private final int inc = 18;

    /**
     * Soft-key counterpart of keyPressed. Ok and Menu act like the fire key for the current state,
     * and Back leaves a table.
     */
    public final void commandAction (Command c, Displayable d) {
        if (c == okCommand || c == tableCommand) {
            if (viewState == TABLE) {
                // Cancel is item 3, or item 2 for championships 1 and 2. Here it always returns to
                // the list.
                if (menuItem == 3 || ((tableIndex == 1 || tableIndex == 2) && menuItem == 2)) {
                    menuItem = 0;
                    menuHighlight = 0;
                    viewState = CHOOSE;
                    return;
                }

                startLoading ();
                return;
            }

            if (viewState == CHOOSE) {
                viewState = TABLE;
                repaint ();
                return;
            }

            // Opening the menu from a table removes Menu and Back until a choice is made.
            if (viewState == RESULT) {
                removeCommand (tableCommand);
                removeCommand (backCommand);
                viewState = TABLE;
                repaint ();
                return;
            }
        }

        // Возврат к списку чемпионатов
        else if (c == backCommand) {
            // Returns to the list with only Ok shown.
            removeCommand (backCommand);
            removeCommand (tableCommand);
            addCommand (okCommand);
            viewState = CHOOSE;
            // Cleared so that Cancel in the menu goes to the list rather than to the old table.
            resultsLoaded = false;
            repaint ();
        }
    }
}
