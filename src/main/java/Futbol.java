/*
 * Starts the application by showing a ResultCanvas on the phone's display, and provides an error
 * alert that returns to that canvas.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Futbol extends MIDlet {

    private Display display;
    private ResultCanvas canvas;

    public void startApp() {
        // Отримуємо дисплей телефона
        display = Display.getDisplay(this);

        // Створюємо наш канвас
        canvas = new ResultCanvas(this);

        // Показуємо його
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas = null;
        notifyDestroyed();
    }

    /**
     * Показує повідомлення про помилку, після закриття повертає канвас
     */
    public void showAlert(String msg) {
        Alert a = new Alert("Error", msg, null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        // With the FOREVER timeout, the alert stays until the user dismisses it, and then the
        // display switches back to the canvas.
        display.setCurrent(a, canvas);
    }
}
