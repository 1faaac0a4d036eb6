import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class BePatientMidletTest {

    @After
    public void stopDevice() throws Exception {
        Phone.stopDevice();
    }

    @Test
    public void startsOnItsScreenWithFourButtons() throws Exception {
        Phone.start("BePatientMidlet");
        Form form = (Form) Phone.screen("BePatient");
        assertEquals(Arrays.asList("Exit"), Phone.commands());
        assertEquals(4, form.size());
        for (int i = 0; i < 4; i++) {
            assertTrue(form.get(i) instanceof ImageItem);
        }
    }

    @Test
    public void helpOpensFromItsButtonAndBackReturns() throws Exception {
        Phone.start("BePatientMidlet");
        Phone.screen("BePatient");
        Phone.select(2);
        Phone.screen("Help");
        assertTrue(Phone.text().contains("1-Turn TheDevice on"));
        Phone.press("Back");
        Phone.screen("BePatient");
    }

    @Test
    public void optionsSaveKeepsEditsAndBackDropsThem() throws Exception {
        Phone.start("BePatientMidlet");
        // The first open shows the defaults, and Save returns to the main screen; the next open
        // then types a new set of values and saves it.
        assertEquals(Arrays.asList("0A02080F2E1B", "doe1456", "Jane Doe", "05550001122"), options());
        Phone.press("Save");
        options("0B0000000001", "roe2020", "Richard Roe", "05559998877");
        Phone.press("Save");
        Phone.screen("BePatient");
        // These edits are left with Back, so the open after them must still show the values saved
        // above.
        options("0C0000000002", "x", "y", "05551112233");
        Phone.press("Back");
        Phone.screen("BePatient");
        assertEquals(Arrays.asList("0B0000000001", "roe2020", "Richard Roe", "05559998877"), options());
    }

    @Test
    public void exitButtonAndExitCommandEndTheMidlet() throws Exception {
        MIDlet midlet = Phone.start("BePatientMidlet");
        Phone.screen("BePatient");
        Phone.select(3);
        // The Exit image item destroys the MIDlet, so MIDletBridge no longer reports it as
        // current; a fresh start then checks the same through the Exit command.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        midlet = Phone.start("BePatientMidlet");
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Phone.press("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test(timeout = 30000)
    public void connectLeavesExitFreeWhileAnUploadWaits() throws Exception {
        // Bound to any free port and never read, this socket takes the MIDlet's HTTP upload and
        // never answers it.
        ServerSocket silentServer = new ServerSocket(0);
        Phone.device("0A02080F2E1B", "n 72 120 80 98 36\n");
        MIDlet midlet = Phone.start("BePatientMidlet");
        System.setProperty("http.proxyPort", "" + silentServer.getLocalPort());
        Phone.select(0);
        Phone.screen("Jones Data Flow Log");
        Phone.press("Connect");
        // Once the device address shows, the connection is up while the upload has nowhere to go;
        // Exit must still end the MIDlet, and the timeout fails the test if anything blocks.
        Phone.waitFor(() -> Phone.text().contains("TheDevice address"));
        Phone.press("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        silentServer.close();
    }

    @Test
    public void connectUploadsEachSetWithItsThirdValuePlus256() throws Exception {
        Phone.device("0A02080F2E1B", "n 72 120 80 98 36\nn 0 110 70 95 36\nn 75 118 79 97 37\n");
        Phone.start("BePatientMidlet");
        connect();
        assertTrue(Phone.text().contains("TheDevice address: 0A02080F2E1B"));
        assertTrue(Phone.text().contains("TheDevice BT name: EmuDevice0A02080F2E1B"));
        // Each upload is a set with its third value raised by 256, so 80 becomes 336 and 79
        // becomes 335; the set that starts with 0 is not uploaded.
        assertEquals(Arrays.asList("72 120 336 98 36", "75 118 335 97 37"), Phone.uploads());
    }

    @Test
    public void connectReadsFramesThatComeInPiecesAndClosesWhenTheDeviceGoesAway() throws Exception {
        // A 1000 ms pause after each half-frame makes every frame arrive in two pieces about a
        // second apart.
        Phone.device("0A02080F2E1B", "n 72 120 80 98 36\nn 75 118 79 97 37\n", 1000);
        Phone.start("BePatientMidlet");
        Phone.screen("BePatient");
        Phone.select(0);
        Phone.screen("Jones Data Flow Log");
        Phone.press("Connect");
        Phone.waitFor(() -> Phone.text().contains("72 120 336 98 36"));
        // Killing the device right after the first set shows must still end with the
        // closed-connection notice, with only that first set uploaded.
        Phone.stopDevice();
        Phone.waitFor(() -> Phone.text().contains("Connection is closed"));
        assertEquals(Arrays.asList("72 120 336 98 36"), Phone.uploads());
    }

    @Test
    public void connectReachesTheDeviceAtTheSavedAddress() throws Exception {
        Phone.device("0B0000000001", "n 70 120 80 98 36\n");
        Phone.start("BePatientMidlet");
        options("0B0000000001", "doe1456", "Jane Doe", "05550001122");
        Phone.press("Save");
        connect();
        assertTrue(Phone.text().contains("TheDevice address: 0B0000000001"));
    }

    @Test
    public void emergencyFramesSendTheSmsAlert() throws Exception {
        // An emergency heart-beat frame with value 150, higher than the critical value, followed
        // by the emergency-button frame.
        Phone.device("0A02080F2E1B", "e h h 150\ne i\n");
        Phone.start("BePatientMidlet");
        options("0A02080F2E1B", "roe2020", "Richard Roe", "05559998877");
        Phone.press("Save");
        connect();
        // Each alert goes to the saved number and names the saved patient, one SMS log line per
        // emergency frame.
        assertEquals(Arrays.asList(
                "05559998877 Your patient's heart Beat is higher than the critical value! Emergency alert for Richard Roe",
                "05559998877 Your patient pressed the emergency button! Emergency alert for Richard Roe"), Phone.messages());
        assertEquals(2, Phone.text().split("SMS Sent!").length - 1);
        // The heart-beat emergency is also uploaded: 150 in the first slot, zeros elsewhere, and
        // the third slot raised from 0 by 256; the button frame uploads nothing.
        assertEquals(Arrays.asList("150 0 256 0 0"), Phone.uploads());
    }

    /** Opens Options and returns the four values that it shows. */
    private static java.util.List<String> options() throws Exception {
        Phone.screen("BePatient");
        // Item 1 is the Options button; the four text fields are read in form order.
        Phone.select(1);
        Form form = (Form) Phone.screen("Options");
        String[] values = new String[4];
        for (int i = 0; i < 4; i++) {
            values[i] = ((TextField) form.get(i)).getString();
        }
        return Arrays.asList(values);
    }

    /** Opens Options and types these four values. */
    private static void options(String... values) throws Exception {
        // Reuses the reading helper to open Options; values must hold at least four strings.
        options();
        Form form = (Form) Phone.current();
        for (int i = 0; i < 4; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
    }

    /** Start Transfer and Connect, up to the closed connection. */
    private static void connect() throws Exception {
        Phone.screen("BePatient");
        Phone.select(0);
        Phone.screen("Jones Data Flow Log");
        Phone.press("Connect");
        // Returns only once the log shows the closed connection, so callers check uploads and
        // messages after the connection has ended; Phone.waitFor fails the test after twenty
        // seconds.
        Phone.waitFor(() -> Phone.text().contains("Connection is closed"));
    }
}
