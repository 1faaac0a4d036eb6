import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Start Data Transfer never ends: its test has a phone of its own. */
public class JonesDataTransferTest {

    /**
     * Matches one set, five numbers and a newline; uploads are read back without the newline, so
     * it is added before matching.
     */
    private static final Pattern SET = Pattern.compile("(\\d+) (\\d+) (\\d+) (\\d+) (\\d+)\n");

    @Test
    public void uploadsRandomSetsAndGoesOnWhenTheServerCannotBeReached() throws Exception {
        Phone.start("JonesMIDlet");
        Phone.screen("Instructions");
        Phone.press("Start Data Transfer");
        Phone.screen("Data Transfer Log");
        Phone.waitFor(() -> uploads().size() >= 5);
        for (String set : uploads()) {
            Matcher values = SET.matcher(set + "\n");
            assertTrue(set, values.matches());
            for (int i = 1; i <= 5; i++) {
                assertTrue(set, Integer.parseInt(values.group(i)) < 100);
            }
            Phone.waitFor(() -> Phone.text().contains(set + "\n"));
        }

        Phone.telemetry.stop(0);
        int uploaded = uploads().size();
        int shown = shown();
        // More than five new sets on screen after the stop shows the transfer goes on without its
        // server.
        Phone.waitFor(() -> shown() > shown + 5);
        assertTrue(uploads().size() <= uploaded + 1); // the one on its way when the server stopped
    }

    private static int shown() {
        Matcher set = SET.matcher(Phone.text());
        int count = 0;
        while (set.find()) {
            count++;
        }
        return count;
    }

    private static List<String> uploads() {
        try {
            return Phone.uploads();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
