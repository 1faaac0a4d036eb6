import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class JonesMIDletTest {

    @After
    public void stopDevice() throws Exception {
        Phone.stopDevice();
    }

    @Test
    public void startsOnItsInstructionsWithThreeCommands() throws Exception {
        Phone.start("JonesMIDlet");
        Phone.screen("Instructions");
        assertTrue(Phone.text().contains("-Start the data transfer"));
        assertEquals(Arrays.asList("Connect to TheDevice", "Start Data Transfer", "Exit"), Phone.commands());
    }

    @Test
    public void connectListsEachSetAndItsPayloadAndUploadsIt() throws Exception {
        Phone.device("0A02080F2E1B", "n 72 120 80 98 36\nn 75 118 79 97 37\n");
        Phone.start("JonesMIDlet");
        Phone.screen("Instructions");
        Phone.press("Connect to TheDevice");
        Phone.waitFor(() -> Phone.text().contains("Connection is closed"));
        String log = Phone.text();
        assertTrue(log.contains("Remote device address: 0A02080F2E1B"));
        // The log lists each value of a set with its index, one a line.
        assertTrue(log.contains("\n 0-72\n 1-120\n 2-80\n 3-98\n 4-36"));
        // It also lists the raw payload one character a line, starting with the '#', the 'n', a
        // space, then the digits of 72 and 120.
        assertTrue(log.contains("\n#\nn\n \n7\n2\n \n1\n2\n0"));
        // Sets are uploaded as read, with their values unchanged.
        assertEquals(Arrays.asList("72 120 80 98 36", "75 118 79 97 37"), Phone.uploads());
        assertTrue(log.contains("Data sent to GPRS. Waiting next!"));
    }

    @Test(timeout = 30000)
    public void connectReadsFramesInPiecesOffTheEventThreadAndClosesWhenTheDeviceGoesAway() throws Exception {
        Phone.device("0A02080F2E1B", "n 72 120 80 98 36\nn 75 118 79 97 37\n", 1000);
        Phone.start("JonesMIDlet");
        Phone.screen("Instructions");
        Phone.press("Connect to TheDevice");
        // With one-second pauses the first frame has not arrived yet, so no upload exists when the
        // press returns; the reading does not hold the event thread.
        assertEquals(0, Phone.uploads().size()); // the press is back before the first frame is
        Phone.waitFor(() -> Phone.text().contains("72 120 80 98 36"));
        Phone.stopDevice();
        Phone.waitFor(() -> Phone.text().contains("Connection is closed"));
        assertEquals(Arrays.asList("72 120 80 98 36"), Phone.uploads());
    }

    @Test
    public void connectSaysNoDataSentWhenTheServerCannotBeReached() throws Exception {
        Phone.device("0A02080F2E1B", "n 72 120 80 98 36\n");
        Phone.start("JonesMIDlet");
        // With the server stopped the upload fails, so the success line must not appear, yet the
        // connection must still close.
        Phone.telemetry.stop(0);
        Phone.press("Connect to TheDevice");
        Phone.waitFor(() -> Phone.text().contains("Connection is closed"));
        assertFalse(Phone.text().contains("Data sent to GPRS"));
    }

}
