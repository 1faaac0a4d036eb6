import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * The phone for the tests: runs a MIDlet in MicroEmulator with no display, on BlueCove's emulator
 * stack, with the stand-ins for the telemetry server and the SMS service, and presses its keys.
 */
public class Phone {

    static HttpServer telemetry;
    static File uploads;
    static File messages;
    static Process device;

    static {
        // Set before any BlueCove class loads: the emulator stack, with this JVM hosting the
        // registry that device processes join with rmiRegistry=false.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
    }

    public static MIDlet start(String midletClass) throws Exception {
        if (telemetry != null) {
            telemetry.stop(0);
        }
        // A new file each start, so uploads() sees only this start's uploads.
        uploads = File.createTempFile("telemetry", ".log");
        telemetry = TelemetryServer.start(0, uploads);
        // The MIDlets' HTTP requests go through this proxy, so they reach the local server
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + telemetry.getAddress().getPort());
        // SmsService reads sms.log when each message is sent.
        messages = File.createTempFile("sms", ".log");
        System.setProperty("sms.log", messages.getPath());
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "SmsService", midletClass});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (!midlet.getClass().getName().equals(midletClass)) {
            throw new AssertionError(midletClass + " did not start: " + midlet);
        }
        // Tests read the current screen at once, so wait until there is one.
        waitFor(() -> current() != null);
        return midlet;
    }

    public static void device(String address, String readings) throws Exception {
        device(address, readings, 0);
    }

    /** Starts TheDevice's stand-in in a JVM of its own, at the address, sending these readings at this pace. */
    public static void device(String address, String readings, long pause) throws Exception {
        // Only one device process runs at a time.
        stopDevice();
        LocalDevice.getLocalDevice(); // the phone's stack opens the emulator's registry for the device
        File file = File.createTempFile("readings", ".txt");
        FileWriter out = new FileWriter(file);
        out.write(readings);
        out.close();
        device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dbluecove.emu.rmiRegistry=false", "TheDevice", address, file.getPath(), "" + pause).redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(device.getInputStream()));
        // Returns only once the device prints its ready line, so it accepts before the test
        // connects; earlier output is echoed.
        for (String line = log.readLine(); !line.startsWith("TheDevice ready"); line = log.readLine()) {
            System.out.println(line);
        }
    }

    public static void stopDevice() throws InterruptedException {
        if (device != null) {
            // Waits for the process to end, so a device started next does not meet it.
            device.destroy();
            device.waitFor();
            device = null;
        }
    }

    public static List<String> uploads() throws Exception {
        return Files.readAllLines(uploads.toPath());
    }

    public static List<String> messages() throws Exception {
        return Files.readAllLines(messages.toPath());
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Waits for the screen with this title to show, and returns it. */
    public static Displayable screen(String title) throws InterruptedException {
        waitFor(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** Waits up to twenty seconds for the condition. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 checks 50 ms apart: twenty seconds. The check after the loop counts a condition met
        // during the last sleep.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited twenty seconds in vain; the screen shows: " + text());
        }
    }

    /** The labels of the current screen's commands. */
    public static List<String> commands() throws Exception {
        List<String> labels = new ArrayList<String>();
        // getCommands is no public MIDP method, so it is called on Displayable by reflection.
        for (Object c : (Vector) call(current(), Displayable.class, "getCommands")) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Presses the current screen's command that has this label. */
    public static void press(String label) throws Exception {
        Displayable d = current();
        // The index into the labels is the index into the same command Vector.
        int i = commands().indexOf(label);
        if (i < 0) {
            throw new AssertionError("no command " + label + " on " + d.getTitle());
        }
        Vector commands = (Vector) call(d, Displayable.class, "getCommands");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) commands.elementAt(i), d);
    }

    /** Presses the current form's item i, as its ItemCommandListener gets it on a MIDP 2.0 phone. */
    public static void select(int i) throws Exception {
        // Item.select is not public MIDP either.
        call(((Form) current()).get(i), Item.class, "select");
    }

    /** The text of the current form's string items. */
    public static String text() {
        StringBuffer text = new StringBuffer();
        // Gives an empty string when the current screen is not a form.
        if (current() instanceof Form) {
            Form form = (Form) current();
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof StringItem) {
                    text.append(((StringItem) form.get(i)).getText());
                }
            }
        }
        return text.toString();
    }

    private static Object call(Object target, Class type, String name) throws Exception {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
