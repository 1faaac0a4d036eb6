/*
 * Stand-in for the phone's SMS service (JSR-120): a MicroEmulator extension, started with
 * "--impl SmsService", that registers the sms scheme. Its MessageConnection makes text messages
 * and, on send, records the number and the text of each, a line each, printed and appended to the
 * file that -Dsms.log names (sms.log when none). Nothing leaves the machine.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsService extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return (Connection) proxy(MessageConnection.class, new Sms(name.substring("sms://".length())));
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SmsService.class.getClassLoader(), new Class[] {type}, handler);
    }

    /** A connection to a number, or a text message to it: only the members that the MIDlets call. */
    private static class Sms implements InvocationHandler {

        private final String number;
        private String text;

        Sms(String number) {
            this.number = number;
        }

        public Object invoke(Object self, Method method, Object[] args) throws IOException {
            String name = method.getName();
            if (name.equals("newMessage")) {
                // Always a TextMessage, ignoring the type, unlike MessageConnection, which gives a
                // BinaryMessage for the binary type.
                return proxy(TextMessage.class, new Sms(number));
            } else if (name.equals("setPayloadText")) {
                text = (String) args[0];
            } else if (name.equals("getPayloadText")) {
                return text;
            } else if (name.equals("send")) {
                String line = number + " " + ((TextMessage) args[0]).getPayloadText();
                System.out.println("SMS to " + line);
                synchronized (SmsService.class) {
                    Writer out = new FileWriter(System.getProperty("sms.log", "sms.log"), true);
                    out.write(line + "\n");
                    out.close();
                }
            } else if (!name.equals("close")) {
                // Other calls, such as receive, throw here, unlike MessageConnection.
                throw new UnsupportedOperationException(name);
            }
            return null;
        }
    }
}
