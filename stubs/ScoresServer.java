/*
 * Stand-in for the scores site that ResultCanvas loads its pages from
 * (http://scores.example/bol/futbol/<page>.php?param1=<code>), which can't be had here.
 * It computes the pages from the played matches in stubs/matches.txt and answers as the
 * emulator's HTTP proxy, so the URL in ResultCanvas stays as written.
 *
 *   java stubs/ScoresServer.java <port>     (run from the project's folder)
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoresServer implements HttpHandler {

    // Код клиента: обратное к ResultCanvas.convertChars, недостающие буквы - латинскими двойниками
    private static final String CYR = "бвгдзийклнмпрстуфхъыБВГДЗИЙЛНПРСУФХЖЦЧШЩЫЭЮЯжцчшщьЬюяаеоАЕКМОТ";
    private static final String LATIN = "bvgdzijklnmprstufh\"yBVGDZIJLNPRSUFH@$%^&Y*~=\\!?<>{}[]aeoAEKMOT";

    // Сыгранные матчи: код чемпионата, хозяева, гости, счет, авторы голов
    private final Vector matches = new Vector ();

    public static HttpServer start (int port) throws IOException {
        ScoresServer scores = new ScoresServer ();
        BufferedReader r = new BufferedReader (new InputStreamReader (new FileInputStream ("stubs/matches.txt"), "UTF-8"));
        String line;
        while ((line = r.readLine ()) != null) {
            if (line.length () > 0) {
                scores.matches.addElement (line.split (";"));
            }
        }
        r.close ();

        HttpServer server = HttpServer.create (new InetSocketAddress ("127.0.0.1", port), 0);
        server.createContext ("/bol/futbol/", scores);
        server.start ();
        return server;
    }

    public static void main (String[] args) throws IOException {
        start (Integer.parseInt (args[0]));
        System.out.println ("Scores stand-in on 127.0.0.1:" + args[0]);
    }

    public void handle (HttpExchange ex) throws IOException {
        String path = ex.getRequestURI ().getPath ();
        String query = ex.getRequestURI ().getQuery ();
        String page = path.substring (path.lastIndexOf ('/') + 1);
        String code = query == null ? "" : query.substring (query.indexOf ("param1=") + 7);

        Vector played = new Vector ();
        for (int i = 0; i < matches.size (); i++) {
            String[] m = (String[]) matches.elementAt (i);
            if (m[0].equals (code)) {
                played.addElement (m);
            }
        }

        String body = null;
        if (page.equals ("futbol3.php")) {
            body = table (played);
        }
        else if (page.equals ("futbol32.php")) {
            body = results (played);
        }
        else if (page.equals ("futbol33.php")) {
            body = scorers (played);
        }

        if (body == null || played.isEmpty ()) {
            ex.sendResponseHeaders (404, -1);
            ex.close ();
            return;
        }
        byte[] bytes = encode (body).getBytes ("US-ASCII");
        ex.getResponseHeaders ().set ("Content-Type", "text/plain");
        ex.sendResponseHeaders (200, bytes.length);
        OutputStream out = ex.getResponseBody ();
        out.write (bytes);
        out.close ();
    }

    // Таблица: И, В, Н, П, мячи, очки (3 за победу, 1 за ничью); по очкам, затем по разнице мячей
    private static String table (Vector played) {
        Vector teams = new Vector ();
        Hashtable rows = new Hashtable ();    // команда -> {И, В, Н, П, забито, пропущено}
        for (int i = 0; i < played.size (); i++) {
            String[] m = (String[]) played.elementAt (i);
            String[] score = m[3].split (":");
            for (int side = 0; side < 2; side++) {
                String team = m[1 + side];
                if (!rows.containsKey (team)) {
                    rows.put (team, new int[6]);
                    teams.addElement (team);
                }
                int[] row = (int[]) rows.get (team);
                int goalsFor = Integer.parseInt (score[side]);
                int goalsAgainst = Integer.parseInt (score[1 - side]);
                row[0]++;
                row[goalsFor > goalsAgainst ? 1 : goalsFor == goalsAgainst ? 2 : 3]++;
                row[4] += goalsFor;
                row[5] += goalsAgainst;
            }
        }

        // Сортировка вставками, равные остаются в порядке появления
        for (int i = 1; i < teams.size (); i++) {
            for (int j = i; j > 0 && ahead ((int[]) rows.get (teams.elementAt (j)), (int[]) rows.get (teams.elementAt (j - 1))); j--) {
                Object t = teams.elementAt (j);
                teams.setElementAt (teams.elementAt (j - 1), j);
                teams.setElementAt (t, j - 1);
            }
        }

        StringBuffer sb = new StringBuffer ("Команда И В Н П Мячи О#/");
        for (int i = 0; i < teams.size (); i++) {
            int[] row = (int[]) rows.get (teams.elementAt (i));
            sb.append (i + 1).append (". ").append (teams.elementAt (i)).append (' ')
              .append (row[0]).append (' ').append (row[1]).append (' ').append (row[2]).append (' ').append (row[3]).append (' ')
              .append (row[4]).append ('-').append (row[5]).append (' ').append (points (row)).append ("#/");
        }
        return sb.toString ();
    }

    private static int points (int[] row) {
        return 3 * row[1] + row[2];
    }

    private static boolean ahead (int[] a, int[] b) {
        if (points (a) != points (b)) {
            return points (a) > points (b);
        }
        return a[4] - a[5] > b[4] - b[5];
    }

    private static String results (Vector played) {
        StringBuffer sb = new StringBuffer ();
        for (int i = 0; i < played.size (); i++) {
            String[] m = (String[]) played.elementAt (i);
            sb.append (m[1]).append (" - ").append (m[2]).append (' ').append (m[3]).append ("#/");
        }
        return sb.toString ();
    }

    // Бомбардиры: голы по авторам, больше голов - выше
    private static String scorers (Vector played) {
        Vector names = new Vector ();
        Hashtable goals = new Hashtable ();   // автор -> {голы}
        for (int i = 0; i < played.size (); i++) {
            String[] m = (String[]) played.elementAt (i);
            String[] scored = m.length > 4 ? m[4].split (",") : new String[0];
            for (int k = 0; k < scored.length; k++) {
                if (!goals.containsKey (scored[k])) {
                    goals.put (scored[k], new int[1]);
                    names.addElement (scored[k]);
                }
                ((int[]) goals.get (scored[k]))[0]++;
            }
        }

        StringBuffer sb = new StringBuffer ();
        for (int place = 1; !names.isEmpty (); place++) {
            int best = 0;
            for (int i = 1; i < names.size (); i++) {
                if (((int[]) goals.get (names.elementAt (i)))[0] > ((int[]) goals.get (names.elementAt (best)))[0]) {
                    best = i;
                }
            }
            sb.append (place).append (". ").append (names.elementAt (best)).append (' ').append (((int[]) goals.get (names.elementAt (best)))[0]).append ("#/");
            names.removeElementAt (best);
        }
        return sb.toString ();
    }

    private static String encode (String s) {
        StringBuffer sb = new StringBuffer ();
        for (int i = 0; i < s.length (); i++) {
            int j = CYR.indexOf (s.charAt (i));
            sb.append (j >= 0 ? LATIN.charAt (j) : s.charAt (i));
        }
        return sb.toString ();
    }
}
