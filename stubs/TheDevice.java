/*
 * Stand-in for TheDevice, the Bluetooth body-sensor unit. It runs on BlueCove's emulator stack
 * (bluecove-emu), opens the emulator's registry unless -Dbluecove.emu.rmiRegistry=false is given,
 * and offers one SPP service named TheDevice, channel 1. To each connection it sends a frame for
 * each line of the readings file, then the closing frame (a lone 'd' and the end of the stream),
 * and waits for the next connection until it is stopped.
 * A frame: 'd', two filler characters, the payload's length in two digits, the payload.
 * Readings file: a payload a line, without its leading '#' and closing space:
 *   n 72 120 80 98 36    readings, five values at most
 *   e h h 150            emergency: h heart beat, b blood pressure, o oxygen saturation,
 *                        t temperature; h higher or l lower than the critical value; the values
 *   e i                  the emergency button
 * It writes each frame in two halves, as a serial link would, and waits the pause after each half.
 * Usage: java TheDevice [address (0A02080F2E1B)] [readings file (stubs/readings.txt)] [pause, ms (0)]
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class TheDevice {

    public static void main(String[] args) throws IOException, InterruptedException {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", System.getProperty("bluecove.emu.rmiRegistry", "true"));
        System.setProperty("bluecove.deviceAddress", args.length > 0 ? args[0] : "0A02080F2E1B");
        String readings = args.length > 1 ? args[1] : "stubs/readings.txt";
        long pause = args.length > 2 ? Long.parseLong(args[2]) : 0;
        StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:0000110100001000800000805F9B34FB;name=TheDevice");
        System.out.println("TheDevice ready at " + LocalDevice.getLocalDevice().getBluetoothAddress());
        while (true) {
            StreamConnection connection = service.acceptAndOpen();
            OutputStream out = connection.openOutputStream();
            BufferedReader in = new BufferedReader(new FileReader(readings));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().length() > 0) {
                    String payload = "#" + line.trim() + " ";
                    byte[] frame = ("d00" + (payload.length() < 10 ? "0" : "") + payload.length() + payload).getBytes("US-ASCII");
                    out.write(frame, 0, frame.length / 2);
                    out.flush();
                    Thread.sleep(pause);
                    out.write(frame, frame.length / 2, frame.length - frame.length / 2);
                    out.flush();
                    Thread.sleep(pause);
                }
            }
            in.close();
            out.write('d');
            out.close();
            connection.close();
        }
    }
}
