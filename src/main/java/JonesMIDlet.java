/*
 * Relays telemetry through a single screen whose commands connect to a fixed Bluetooth address,
 * start a random-data upload, or exit. Connect runs openAndWait on a new thread, which reads
 * framed text messages, parses space-separated decimal readings from plain frames into five slots
 * and uploads them as the query of an HTTP GET through sendData. Every step writes progress text
 * to the one form, which openAndWait and startDataTransfer each clear and retitle when they start.
 * startApp shows a one-second splash alert before the instructions.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Random;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class JonesMIDlet extends MIDlet {  

    HttpConnection hc;
    DataInputStream dis = null;
    String address = null;
    StringBuffer content;
    private Display display = null;
    private Form resultScreen;
    private StringItem resultField;
    final Random r = new Random();
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private Command openPortAndWaitCommand = new Command("Connect to TheDevice", Command.SCREEN, 1);
    private Command startTransferCommand = new Command("Start Data Transfer", Command.SCREEN, 1);
    private LocalDevice local = null;
    private DiscoveryAgent agent = null;
    private static String mUrl;
    private StreamConnectionNotifier mStrmNotf = null;
    private boolean ServerFound = false;
    private StreamConnection StrmConn;
    private InputStream Input = null;
    private OutputStream Output = null;
    private OutputStreamWriter writer = null;

    /**
     * content must exist before sendData clears it; commands are dispatched by the anonymous
     * listener set below rather than by the MIDlet itself.
     */
    public JonesMIDlet() {
        content = new StringBuffer();
        display = Display.getDisplay(this);
        resultScreen = new Form("Main Screen:");
        resultScreen.addCommand(openPortAndWaitCommand);
        resultScreen.addCommand(startTransferCommand);
        resultScreen.addCommand(exitCommand);

        resultScreen.setCommandListener(new CommandListener() {

            public void commandAction(Command c, Displayable d) {
                // Connect runs on a new thread so the blocking connect and read loop stay off the
                // UI event thread; each press starts another.
                if (c == openPortAndWaitCommand) {
                    new Thread() {
                        public void run() {
                            openAndWait();
                        }
                    }.start();
                }else if (c == startTransferCommand) {                   
                    startDataTransfer();                    
                }else if (c == exitCommand) {
                    // destroyApp does nothing here, so exit amounts to notifyDestroyed.
                    destroyApp(true);
                    notifyDestroyed();
                }
            }
        });
    }

    public void startApp() {        
        // The splash alert is shown and this thread sleeps one second; the next setCurrent then
        // replaces the alert with the main screen, so the splash lasts about one second.
        showSplashScreen(display, resultScreen);
        display.setCurrent(resultScreen);
        resultScreen.setTitle("Instructions");
        // The form is not cleared here, so these lines add to whatever it already holds.
        resultScreen.append(new StringItem(null, "-Open an input port for Bluetooth Device\n"));
        resultScreen.append(new StringItem(null, "-Accept the connection request\n"));
        resultScreen.append(new StringItem(null, "-Start the data transfer\n"));
        resultScreen.append(new StringItem(null, "-TheDevice->Jones->Webber data flow will begin shortly\n"));
        resultScreen.append(new StringItem(null, "-Press \"Exit\" to close the application\n"));
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Sends the readings as query parameters s_1 to s_5 of an HTTP GET; opening the input stream
     * sends the request and the body is not read. Returns false if opening the connection or its
     * stream throws IOException, true otherwise.
     */
    public boolean sendData(int value1,int value2,int value3,int value4,int value5) {
        boolean sent = true;
        content.delete(0, content.length());
        address = "http://telemetry.example/upload.php?s_1="+value1+"&s_2="+value2+"&s_3="+value3+"&s_4="+value4+"&s_5="+value5;
        try {
            // The one, two and three markers show on the form how far the request got before a
            // failure.
            resultScreen.append(new StringItem(null, "\none"));
            hc = (HttpConnection) Connector.open(address);
            resultScreen.append(new StringItem(null, "\ntwo"));
            dis = hc.openDataInputStream();
            resultScreen.append(new StringItem(null, "\nthree"));
            dis.close();
            hc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            sent = false;
        }

        // The values are logged whether or not the upload succeeded.
        resultScreen.append(new StringItem(null, ""+value1+ " "+ value2+ " "+  value3+ " "+  value4+ " "+ value5+"\n"));
        return sent;

    }

    public void showSplashScreen(Display screenDisplay, Displayable next) {
        Image logo = null;
        try {
            logo = Image.createImage("/maviDis/1.png");
        } catch (IOException e) {
        }
        Alert alert = new Alert("Be Patient", "", logo, null);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, next);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Uploads five random 0–99 readings per pass in a loop with no exit, so the thread runs until
     * the MIDlet ends.
     */
    public void startDataTransfer(){
        resultScreen.setTitle("Data Transfer Log");
        resultScreen.deleteAll();
        Thread thread = new Thread(){
            public void run(){
                while(true){
                    sendData(r.nextInt(100), r.nextInt(100), r.nextInt(100), r.nextInt(100), r.nextInt(100));
                }
            }
        };
        thread.start();
        
    }

    public void openAndWait() {
        resultScreen.setTitle("Bluetooth Connection");
        resultScreen.deleteAll();
        try {

            // get local device and make visible to remote device
            local = LocalDevice.getLocalDevice();

            local.setDiscoverable(DiscoveryAgent.GIAC);

            resultScreen.append(new StringItem(null, "\nDevice set discoverable!"));
            resultScreen.append(new StringItem(null, "\nServer Started. Connect to Sparkfun..."));

                    // Connects to a fixed address on RFCOMM channel 1 with authentication and
                    // encryption; this class offers no option to change it.
                    StreamConnection connection = (StreamConnection) Connector.open("btspp://0A02080F2E1B:1;authenticate=true;encrypt=true;master=false");
                    RemoteDevice dev = RemoteDevice.getRemoteDevice(connection);

                    resultScreen.append(new StringItem(null, "\nRemote device address: " + dev.getBluetoothAddress()));
                    resultScreen.append(new StringItem(null, "\nRemote device name: " + dev.getFriendlyName(true)));

                    InputStream inStream = connection.openInputStream();
                    InputStreamReader reader = new InputStreamReader(inStream);

                    int mesaj_length=0;
                    char ch;
                    while (true) {                                        
                        ch = (char)reader.read();
                        // a frame starts with 'd', two skipped chars and a two-digit payload length;
                        // the stream's end (-1) reads as a negative length too: the connection is closed
                        if (ch == 'd' || ch == (char)-1) {
                            ch = (char)reader.read();
                            ch = (char)reader.read();
                            // Example: digits '0','7' give 0*10 + 7 = 7; at end of stream both
                            // reads return -1 and give -539.
                            mesaj_length = reader.read()-48;
                            mesaj_length *= 10;
                            mesaj_length += reader.read()-48;
                            if (mesaj_length <= -1) {                                
                                resultScreen.append(new StringItem(null, "\nConnection is closed"));
                                reader.close();
                                inStream.close();
                                connection.close();
                                return;
                            }
                            char[] buff = new char[mesaj_length];
                            // Reads repeat until the declared length is filled or the stream ends.
                            for (int got = 0, n = 0; got < mesaj_length && n != -1; got += n) {
                                n = reader.read(buff, got, mesaj_length - got);
                            }

                            // Slots left unfilled, including all five for a frame that is not 'n',
                            // stay 0 and are still uploaded.
                            int[] veriler = new int[5];

                            if(buff[1]=='n'){
                                // space-separated decimal values; a closing space also opens the next value
                                int a = 0;
                                int i = 2;
                                while(i<(mesaj_length-1)){
                                    if(buff[i]==' '){
                                        i++;
                                        veriler[a]=0;
                                        while(buff[i]!=' '){
                                            veriler[a] += buff[i] -48;
                                            veriler[a] *= 10;
                                            i++;
                                        }
                                        veriler[a] /= 10;
                                        // Logs each parsed value as index-value, e.g. 0-12 then
                                        // 1-34 for payload "xn 12 34 ".
                                        resultScreen.append(new StringItem(null, "\n "+a+"-"+veriler[a]));                                
                                        a++;
                                    } else {
                                        i++;
                                    }
                                }
                            }
                            else if(buff[1]=='e'){
                                
                            }
                            // Echoes the whole payload, one character per line, for every frame
                            // kind.
                            for(int k=0; k<mesaj_length; k++){
                                resultScreen.append(new StringItem(null, "\n"+buff[k]));
                            }
                            resultScreen.append(new StringItem(null, "\n"));
                            // Every frame is uploaded, and the follow-up message appears only when
                            // sendData returns true.
                            if (sendData(veriler[0], veriler[1], veriler[2], veriler[3], veriler[4]))
                                resultScreen.append(new StringItem(null, "Data sent to GPRS. Waiting next!"));
                        }
                    }

        } catch (BluetoothStateException e) {
            // Any failure ends the method with only a console message; Connect stays on the
            // screen, so it can be pressed again.
            System.err.println("BluetoothStateException: " + e.getMessage());
        } 
        catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
        }
    }
}
