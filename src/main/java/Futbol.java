import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Futbol extends MIDlet {

    private Display display;
    private ResultCanvas canvas;

    public void startApp() {
        // 1. Отримуємо дисплей телефона
        display = Display.getDisplay(this);

        // 2. Створюємо наш канвас
        canvas = new ResultCanvas(this);

        // 3. Показуємо його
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
        display.setCurrent(a, canvas);
    }
}
