/*
 * Relays telemetry from a Bluetooth sensor device through the phone: a start screen of four image
 * buttons leads to a transfer log, an options editor and a help page. Connect starts a background
 * thread that opens an authenticated, encrypted RFCOMM link to the saved Bluetooth address and
 * reads framed text messages from it. Plain frames carry space-separated decimal readings, held in
 * five slots and uploaded as the query of an HTTP GET; emergency frames also send an SMS to the
 * saved receiver. Option values live in four string fields that the options form copies in when
 * opened and back out on Save, and openAndWait reads them each time it runs.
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
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Serves as its own listener for both screen commands and item commands, and as the Runnable that
 * the Connect command hands to a new thread.
 */
public class BePatientMidlet extends MIDlet implements ItemCommandListener, CommandListener, Runnable {

    private Form startupForm;
    private Form optionsForm;
    private Form helpForm;
    private Form simpleTransferForm;
    private Form guiTransferForm;
    private ImageItem startupImageItems[];
    private Display display;
    private Command exitCommand;
    private Command backCommand;
    private Command saveCommand = new Command("Save", Command.SCREEN, 1);
    HttpConnection hc;
    DataInputStream dis = null;
    String address = null;
    StringBuffer content;
    private StringItem resultField;
    /**
     * Source of the 0–99 random readings that startDataTransfer uploads.
     */
    final Random r = new Random();
    private Command openPortAndWaitCommand = new Command("Connect", Command.SCREEN, 1);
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
     * Option defaults; Save overwrites these four fields, and openAndWait reads the address, name
     * and SMS receiver from them at connect and alert time.
     */
    private String BluetoothAddress = "0A02080F2E1B";
    private String PatientID = "doe1456";
    private String PatientName = "Jane Doe";
    private String SMSReceiver = "05550001122";
    /**
     * Text fields in fixed order: address, patient ID, name, SMS receiver; createOptionsForm,
     * loadOptions and the Save branch all rely on these indices.
     */
    private TextField optionTextFields[] = new TextField[4];

    public BePatientMidlet() {

        display = Display.getDisplay(this);

        // createCommands must run before the form builders, because they add exitCommand and
        // backCommand and adding a null command throws NullPointerException.
        createCommands();
        createStartupForm();
        createGuiTransferForm();
        createSimpleTransferForm();
        createOptionsForm();
        createHelpForm();

    }

    /**
     * Runs on the thread started by the Connect command, so the blocking Bluetooth connect and
     * read loop stay off the UI event thread.
     */
    public void run() {
        openAndWait();
    }

    public void startApp() {

        // The startup form already got Exit in createStartupForm; adding a command a screen
        // already holds has no effect, so a repeat call changes nothing.
        addCommands(startupForm);
        display.setCurrent(startupForm);

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    private void createStartupForm() {
        //Main Screen

        startupForm = new Form("BePatient");
        // Four image buttons whose indices 0..3 map to transfer, options, help and exit in
        // commandAction(Command, Item).
        startupImageItems = new ImageItem[4];

        // If an image fails to load, the catch swallows the error and the buttons after it are not
        // created, leaving those array slots null.
        try {
            Image myim = Image.createImage("/StartTransfer.jpg");
            startupImageItems[0] = new ImageItem(null, myim, Item.LAYOUT_CENTER, "", Item.BUTTON);
            startupForm.append(startupImageItems[0]);
            // Each button gets its own blank-labelled default command so that selecting it fires
            // commandAction(Command, Item); the listener decides by the item, not the command.
            startupImageItems[0].setDefaultCommand(new Command(" ", Command.ITEM, 1));
            startupImageItems[0].setItemCommandListener(this);
            myim = Image.createImage("/Options.jpg");
            startupImageItems[1] = new ImageItem(null, myim, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE, "", Item.BUTTON);
            startupForm.append(startupImageItems[1]);
            startupImageItems[1].setDefaultCommand(new Command(" ", Command.ITEM, 1));
            startupImageItems[1].setItemCommandListener(this);
            myim = Image.createImage("/Help.JPG");
            startupImageItems[2] = new ImageItem(null, myim, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE, "", Item.BUTTON);
            startupForm.append(startupImageItems[2]);
            startupImageItems[2].setDefaultCommand(new Command(" ", Command.ITEM, 1));
            startupImageItems[2].setItemCommandListener(this);
            myim = Image.createImage("/Exit.jpg");
            startupImageItems[3] = new ImageItem(null, myim, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE, "", Item.BUTTON);
            startupForm.append(startupImageItems[3]);
            startupImageItems[3].setDefaultCommand(new Command(" ", Command.ITEM, 1));
            startupImageItems[3].setItemCommandListener(this);
        } catch (IOException ioe) {
        }
        addCommands(startupForm);
        startupForm.setCommandListener(this);

    }

    private void createSimpleTransferForm() {

        simpleTransferForm = new Form("Transfer");
        // content is created here, so this builder must run before sendData, which clears it.
        content = new StringBuffer();
        simpleTransferForm.addCommand(openPortAndWaitCommand);
        simpleTransferForm.addCommand(exitCommand);
        simpleTransferForm.setCommandListener(this);

        // The title is replaced by openAndWait or startDataTransfer once either begins.
        simpleTransferForm.setTitle("Jones Data Flow Log");

    }

    private void createGuiTransferForm() {

        guiTransferForm = new Form("Transfer");

        addCommands(guiTransferForm);
        guiTransferForm.setCommandListener(this);

    }

    /**
     * Copies the saved values back into the fields before each visit, so edits left on the form by
     * pressing Back instead of Save are discarded; needs createOptionsForm to have filled
     * optionTextFields first.
     */
    private void loadOptions() {

        optionTextFields[0].setString(BluetoothAddress);
        optionTextFields[1].setString(PatientID);
        optionTextFields[2].setString(PatientName);
        optionTextFields[3].setString(SMSReceiver);

    }

    private void createOptionsForm() {

        optionsForm = new Form("Options");
        // Each field accepts at most 20 characters; the SMS receiver field uses the phone-number
        // constraint.
        optionTextFields[0] = new TextField("Bluetooth Address:", BluetoothAddress, 20, TextField.ANY);
        optionTextFields[1] = new TextField("Patient ID:", PatientID, 20, TextField.ANY);
        optionTextFields[2] = new TextField("Patient Name:", PatientName, 20, TextField.ANY);
        optionTextFields[3] = new TextField("SMS Receiver:", SMSReceiver, 20, TextField.PHONENUMBER);
        optionsForm.append(optionTextFields[0]);
        optionsForm.append(optionTextFields[1]);
        optionsForm.append(optionTextFields[2]);
        optionsForm.append(optionTextFields[3]);
        optionsForm.addCommand(backCommand);
        optionsForm.addCommand(saveCommand);
        optionsForm.setCommandListener(this);

    }

    private void createHelpForm() {

        helpForm = new Form("Help");
        helpForm.append(new StringItem("Quick Start:\n", ""));
        helpForm.append(new StringItem(null, "1-Turn TheDevice on\n"));
        helpForm.append(new StringItem(null, "2-Press 'Start Transfer' button\n"));
        helpForm.append(new StringItem(null, "3-Give permission for Bluetooth connection\n"));
        helpForm.append(new StringItem(null, "4-Give permission for GPRS connection\n"));
        helpForm.append(new StringItem(null, "5-Give permission for automatic SMS messages\n"));
        helpForm.append(new StringItem(null, "(Data flow will start immediately...)\n"));
        helpForm.append(new StringItem(null, "6-Turn TheDevice off when you are done!\n"));
        helpForm.append(new StringItem(null, "7-Press 'Exit' to close the application\n"));
        helpForm.append(new StringItem("Options Menu:\n", ""));
        helpForm.append(new StringItem(null, "Bluetooth Address: Unique BT address of TheDevice\n"));
        helpForm.append(new StringItem(null, "ex: 001A89718F94\n"));
        helpForm.append(new StringItem(null, "Patient ID: Patient's unique identification number\n"));
        helpForm.append(new StringItem(null, "ex: doe4253\n"));
        helpForm.append(new StringItem(null, "SMS Receiver: Mobile phone number to be alerted in case of an emergency \n"));
        helpForm.append(new StringItem(null, "ex: 05554443322\n"));
        addCommands(helpForm);
        helpForm.setCommandListener(this);

    }

    /**
     * Exit goes on every screen passed in; Back is skipped for the startup form because Back
     * always returns to it.
     */
    private void addCommands(Displayable d) {

        d.addCommand(exitCommand);
        if (d != startupForm) {
            d.addCommand(backCommand);
        }

    }

    /**
     * Chooses by reference comparison with the startup buttons and ignores the command argument;
     * Options first reloads saved values, and Exit ends the MIDlet without calling destroyApp.
     */
    public void commandAction(Command c, Item item) {

        if (item == startupImageItems[0]) {

            display.setCurrent(simpleTransferForm);
        }
        if (item == startupImageItems[1]) {
            loadOptions();
            display.setCurrent(optionsForm);
        }
        if (item == startupImageItems[2]) {

            display.setCurrent(helpForm);
        }
        if (item == startupImageItems[3]) {
            this.notifyDestroyed();
        }

    }

    /**
     * Connect starts a fresh thread per press to run openAndWait; Save copies all four fields into
     * the option strings and returns to the start screen, while Back returns without copying.
     */
    public void commandAction(Command c, Displayable d) {

        if (c == exitCommand) {
            this.notifyDestroyed();
        } else if (c == backCommand) {
            display.setCurrent(startupForm);
        } else if (c == openPortAndWaitCommand) {
            new Thread(this).start();
        } else if (c == startTransferCommand) {
            startDataTransfer();
        } else if (c == saveCommand) {
            BluetoothAddress = optionTextFields[0].getString();
            PatientID = optionTextFields[1].getString();
            PatientName = optionTextFields[2].getString();
            SMSReceiver = optionTextFields[3].getString();
            display.setCurrent(startupForm);
        }

    }

    private void createCommands() {

        exitCommand = new Command("Exit", Command.EXIT, 0);
        backCommand = new Command("Back", Command.BACK, 1);

    }

    /**
     * Builds an HTTP GET whose query parameters s_1 to s_5 hold the five values, e.g. 12, 34, 0,
     * 7, 99 give s_1=12&s_2=34&s_3=0&s_4=7&s_5=99. Opening the input stream is what sends the
     * request; the response body is not read. I/O errors are only printed, and the values are
     * logged to the transfer form either way.
     */
    public void sendData(int value1, int value2, int value3, int value4, int value5) {

        content.delete(0, content.length());
        address = "http://telemetry.example/upload.php?s_1=" + value1 + "&s_2=" + value2 + "&s_3=" + value3 + "&s_4=" + value4 + "&s_5=" + value5;
        try {
            hc = (HttpConnection) Connector.open(address);
            dis = hc.openDataInputStream();
            dis.close();
            hc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        simpleTransferForm.append(new StringItem(null, "" + value1 + " " + value2 + " " + value3 + " " + value4 + " " + value5 + "\n"));

    }

    /**
     * Shows an alert with the optional logo that stays until dismissed and then gives way to next,
     * and blocks the calling thread for one second; a missing image leaves logo null, so the alert
     * shows without one.
     */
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
     * Clears the log and starts a thread that uploads five random 0–99 readings per pass; the loop
     * has no exit condition, so it runs until the MIDlet ends, each pass blocking on its own HTTP
     * request.
     */
    public void startDataTransfer() {
        simpleTransferForm.setTitle("Data Transfer Log");
        simpleTransferForm.deleteAll();
        Thread thread = new Thread() {
            public void run() {
                while (true) {
                    sendData(r.nextInt(100), r.nextInt(100), r.nextInt(100), r.nextInt(100), r.nextInt(100));
                }
            }
        };
        thread.start();

    }

    /**
     * Returns only when the stream ends or an exception is caught.
     */
    public void openAndWait() {
        simpleTransferForm.setTitle("Bluetooth Connection");
        simpleTransferForm.deleteAll();
        try {

            // get local device and make visible to remote device
            local = LocalDevice.getLocalDevice();

            // Makes this phone discoverable with the general inquiry access code before dialling
            // out.
            local.setDiscoverable(DiscoveryAgent.GIAC);

            simpleTransferForm.append(new StringItem(null, "\nServer Started.\nConnecting to TheDevice... "));

            // Client connection to RFCOMM channel 1 of the saved address; the address is read at
            // call time, so a Save before Connect changes the target device.
            StreamConnection connection = (StreamConnection) Connector.open("btspp://" + BluetoothAddress + ":1;authenticate=true;encrypt=true;master=false");
            RemoteDevice dev = RemoteDevice.getRemoteDevice(connection);
            simpleTransferForm.append(new StringItem(null, "Connected!\n"));

            simpleTransferForm.append(new StringItem(null, "\nTheDevice address: " + dev.getBluetoothAddress()));
            // Passing true asks the remote device for its name over the link rather than using a
            // cached value.
            simpleTransferForm.append(new StringItem(null, "\nTheDevice BT name: " + dev.getFriendlyName(true)));

            InputStream inStream = connection.openInputStream();
            // Decodes bytes with the platform default encoding; the frame parser below works on
            // the decoded chars.
            InputStreamReader reader = new InputStreamReader(inStream);

            int mesaj_length = 0;
            char ch;
            while (true) {
                // Characters before a frame start are read and dropped.
                ch = (char) reader.read();
                // a frame starts with 'd', two skipped chars and a two-digit payload length;
                // the stream's end (-1) reads as a negative length too: the connection is closed
                if (ch == 'd' || ch == (char) -1) {
                    ch = (char) reader.read();
                    ch = (char) reader.read();
                    // Example: length digits '1','2' give (49-48)*10 + (50-48) = 12. At end of
                    // stream both reads return -1, giving (-1-48)*10 + (-1-48) = -539, which takes
                    // the closed branch.
                    mesaj_length = reader.read() - 48;
                    mesaj_length *= 10;
                    mesaj_length += reader.read() - 48;
                    if (mesaj_length <= -1) {
                        simpleTransferForm.append(new StringItem(null, "\nConnection is closed"));
                        reader.close();
                        inStream.close();
                        connection.close();
                        return;
                    }
                    // The buffer is exactly the declared length; every index used below must fall
                    // inside it.
                    char[] buff = new char[mesaj_length];
                    // A single read may return fewer chars than asked, so reads repeat into the
                    // remaining space until the buffer is full or the stream ends.
                    for (int got = 0, n = 0; got < mesaj_length && n != -1; got += n) {
                        n = reader.read(buff, got, mesaj_length - got);
                    }

                    // Five slots, one per query parameter of sendData; slots the frame does not
                    // fill stay 0.
                    int[] veriler = new int[5];
                    // buff[1] selects the frame kind, 'n' for plain readings and 'e' for an
                    // emergency; buff[0] is not examined.
                    if(buff[1]=='n'){
                    // space-separated decimal values; a closing space also opens the next value
                    int a = 0;
                    int i = 2;
                    // Example with payload "xn 12 34 " (length 9): the loop runs while i < 8,
                    // reads 12 into slot 0 and 34 into slot 1, and the trailing space at index 8
                    // is what ends the last number.
                    while (i < (mesaj_length - 1)) {
                        if (buff[i] == ' ') {
                            i++;
                            veriler[a] = 0;
                            while (buff[i] != ' ') {
                                // Each digit is added and then the total shifted: '1','2' gives 1,
                                // 10, 12, 120, and the division after the loop brings it back to
                                // 12.
                                veriler[a] += buff[i] - 48;
                                veriler[a] *= 10;
                                i++;
                            }
                            veriler[a] /= 10;
                            a++;
                        } else {
                            i++;
                        }
                    }
                     }
                    else if(buff[1]=='e'){
                        // Emergency layout: buff[3] names the measurement, buff[5] is 'h' or 'l'
                        // for above or below the critical value, and readings start at index 6 in
                        // the same space-separated form.
                        char acil_type = buff[3];
                        String sms_text = null;
                        switch(acil_type){
                            case 'h':
                                sms_text = "Your patient's heart Beat is";
                                break;
                            case 'b':
                                sms_text = "Your patient's blood Pressure is";
                                break;
                            case 'o':
                                sms_text = "Your patient's oxygen Saturation is";
                                break;
                            case 't':
                                sms_text = "Your patient's temperature is";
                                break;
                            case 'i':
                                sms_text = "Your patient pressed the emergency button!";
                                break;
                        }
                        // The emergency-button type 'i' carries no threshold or readings, so its
                        // slots stay 0.
                        if (acil_type != 'i') {
                        if(buff[5]=='h') sms_text = sms_text.concat(" higher than the critical value!");
                        else if(buff[5]=='l') sms_text = sms_text.concat(" lower than the critical value!");
                        int a = 0;
                        int i = 6;
                        while (i < (mesaj_length - 1)) {
                        if (buff[i] == ' ') {
                            i++;
                            veriler[a] = 0;
                            while (buff[i] != ' ') {
                                veriler[a] += buff[i] - 48;
                                veriler[a] *= 10;
                                i++;
                            }
                            veriler[a] /= 10;
                            a++;
                        } else {
                            i++;
                        }
                    }
                        }
                      // Every emergency message ends with the saved patient name before it goes to
                      // the saved SMS receiver.
                      sms_text = sms_text.concat(" Emergency alert for "+PatientName);
                      // "SMS Sent!" is logged only when sendSms reports success; a failed send
                      // leaves no message on the form.
                      if(sendSms(SMSReceiver,sms_text)) simpleTransferForm.append(new StringItem(null, "\nSMS Sent!\n"));
                    }
                    // Runs for both frame kinds, so the uploaded third value is always 256 more
                    // than the parsed one, e.g. 40 is sent as 296.
                    veriler[2]+=256;
                    simpleTransferForm.append(new StringItem(null, "\n"));
                    // Upload depends on the first reading only: a frame whose slot 0 is 0, such as
                    // an 'i' emergency, is logged as a blank line but not sent.
                    if(veriler[0]!=0) sendData(veriler[0], veriler[1], veriler[2], veriler[3], veriler[4]);
                }
            }
        } catch (BluetoothStateException e) {
            System.err.println("BluetoothStateException: " + e.getMessage());
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
        }
    }

    public boolean sendSms(String number,String message) {
        boolean result = true;
        try {
            String addr = "sms://" + number;
                MessageConnection conn = (MessageConnection) Connector.open(addr);
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setPayloadText(message);
                conn.send(msg);
                conn.close();
        } catch (SecurityException se) {
            result = false;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
}
