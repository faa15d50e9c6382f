/*
 * Runs the app interactively instead of asserting anything. run() starts a Host as a TV, or as a
 * phone when -Dhost.phone=true, and lets it settle for 1500 ms. It then reads standard input one
 * line at a time, passes each line to command() and prints host.screen() after another 400 ms of
 * run time. command() tries three things in order: a key name in KEYS, a string of digits sent as
 * number keys, or a named action. Named actions change the host, StandIn's failure settings, the
 * cookie store or the portal, and shot() saves the front window as a PNG.
 */
package com.seldalin.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * The start command's program (not a test; README: ./start.sh): the app from LaunchActivity under
 * {@link Host}, as a TV or (-Dhost.phone=true) as a phone, driven by one remote-control command
 * per line on standard input. After each command it prints the front activity, the focused view
 * and the texts on screen. "help" lists the commands; "quit" or the end of input stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSurface.class, PageWebView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    // Maps each command word to its key code. The static block below fills it once, and HELP lists
    // its names in HashMap iteration order, which is not the table's order.
    static final Map<String, Integer> KEYS = new HashMap<>();
    static {
        // Each pair is a name and a code, kept in one table so they cannot drift apart. The loop
        // below casts them back when it fills KEYS.
        Object[][] k = {{"up", KeyEvent.KEYCODE_DPAD_UP}, {"down", KeyEvent.KEYCODE_DPAD_DOWN},
                {"left", KeyEvent.KEYCODE_DPAD_LEFT}, {"right", KeyEvent.KEYCODE_DPAD_RIGHT},
                {"ok", KeyEvent.KEYCODE_DPAD_CENTER}, {"back", KeyEvent.KEYCODE_BACK},
                {"menu", KeyEvent.KEYCODE_MENU}, {"guide", KeyEvent.KEYCODE_GUIDE},
                {"search", KeyEvent.KEYCODE_SEARCH}, {"info", KeyEvent.KEYCODE_INFO},
                {"playpause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE}, {"chup", KeyEvent.KEYCODE_CHANNEL_UP},
                {"chdown", KeyEvent.KEYCODE_CHANNEL_DOWN}, {"last", KeyEvent.KEYCODE_LAST_CHANNEL},
                {"ff", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD}, {"rew", KeyEvent.KEYCODE_MEDIA_REWIND},
                {"volup", KeyEvent.KEYCODE_VOLUME_UP}, {"voldown", KeyEvent.KEYCODE_VOLUME_DOWN},
                {"del", KeyEvent.KEYCODE_DEL}};
        for (Object[] e : k) KEYS.put((String) e[0], (Integer) e[1]);
    }
    // Static initializers run in textual order, so KEYS is already full when this string reads its
    // key set.
    static final String HELP = "keys: " + String.join(" ", KEYS.keySet()) + " | hold (long OK) | digits, e.g. 12"
            + " | tap TEXT (a touch on what shows it) | type TEXT | voice PHRASE | wait SECONDS | shot FILE.png | fail PATH STATUS | heal"
            + " | cookie (a session for the portal) | remote JSON (a phone-remote command)"
            + " | installer RESULT STATUS | quit";

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is true only when the property is set to "true". An absent or other
        // value gives a TV host.
        Host host = new Host(!Boolean.getBoolean("host.phone"));
        host.launch();
        // Lets startup finish before the first screen is printed.
        host.run(1500);
        System.out.println(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without running the clock or
            // printing, so a script fed on stdin can carry comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            // A bad argument, such as "wait x" throwing NumberFormatException, is printed as an
            // error and the session continues.
            try {
                command(host, line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // The clock still advances after a failed command, so the printed screen always
            // reflects 400 ms of progress.
            host.run(400);
            System.out.println(host.screen());
        }
    }

    static void command(Host host, String line) throws Exception {
        // A limit of 2 keeps the rest of the line whole: "type hello world" gives arg "hello
        // world".
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        // Key names are checked first, so a word in KEYS never reaches the switch.
        Integer key = KEYS.get(w[0]);
        if (key != null) host.key(key);
        else if (w[0].matches("\\d+")) for (char c : w[0].toCharArray()) host.key(KeyEvent.KEYCODE_0 + (c - '0'));
        else switch (w[0]) {
            case "help": System.out.println(HELP); break;
            case "hold": host.hold(KeyEvent.KEYCODE_DPAD_CENTER); break;
            case "type": host.type(arg); break;
            case "tap": host.tap(arg); break;
            // The phrase is stored on the host before SEARCH is sent, so it is already in place
            // when the search handling runs.
            case "voice": host.voice = arg; host.key(KeyEvent.KEYCODE_SEARCH); break;
            // Fractions are allowed: "wait 2.5" runs the clock for 2500 ms.
            case "wait": host.run((long) (Double.parseDouble(arg) * 1000)); break;
            case "shot": shot(host, arg); break;
            // Expects "PATH STATUS". A missing status throws ArrayIndexOutOfBoundsException, which
            // run() prints.
            case "fail": StandIn.start().fail(arg.split(" ")[0], Integer.parseInt(arg.split(" ")[1])); break;
            case "heal": StandIn.start().reset(); break;
            case "offer": StandIn.start().offerVersion(Integer.parseInt(arg)); break;
            case "cookie": CookieManager.getInstance().setCookie("https://tvportal.example", "session=host"); break;
            case "remote": StandIn.start().portal().command(new JSONObject(arg)); break;
            case "installer":
                // The first number is the install result and the second is the status. Both stay
                // on the host for the next install.
                host.installResult = Integer.parseInt(arg.split(" ")[0]);
                host.installStatus = Integer.parseInt(arg.split(" ")[1]);
                break;
            default: System.out.println("unknown command; " + HELP);
        }
    }

    /** The front window drawn into a PNG. */
    static void shot(Host host, String file) throws Exception {
        View decor = host.front().getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so an unlaid-out window still gives a 1x1
        // image.
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }
}
