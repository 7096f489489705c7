/*
 * Three literal error stanzas, one iq and two messages, are each parsed from their own in-memory
 * UTF-8 stream, and the assertions fix what the client derives from them. The numeric expectations
 * are the client's own codes for these stanzas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Error answers, written as the server sends them, read through StanzaReader by MainController's
 * error readers: type, condition, text and code.
 */
public class StanzaFormatTest {

    private static final String D = "messenger.example";
    /**
     * The leading space lets this be appended straight after an element name inside a tag.
     */
    private static final String STANZAS = " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'";

    /**
     * Each call wraps only the given string, so next() yields its single top-level stanza.
     */
    private static DataEvent read(String xml) throws Exception {
        return new StanzaReader(new ByteArrayInputStream(xml.getBytes("UTF-8"))).next();
    }

    @Test
    public void errorsWithCodes() throws Exception {
        Message iqError = (Message) read("<iq type='error' id='5'><enter xmlns='urn:messenger:muc' room='den'/>"
                + "<error code='401' type='auth'><not-authorized" + STANZAS + "/>"
                + "<text" + STANZAS + ">Wrong password</text></error></iq>");
        assertEquals(4, iqError.getQueryType());
        assertEquals("Wrong password", MainController.getErrorText(iqError));
        assertEquals("not-authorized", MainController.getReason(iqError));

        MessageStanza bounce = (MessageStanza) read("<message type='error' from='lobby@conference." + D + "'>"
                + "<body>hi</body><error code='406' type='modify'><not-acceptable" + STANZAS + "/></error></message>");
        assertEquals(5, bounce.getType());
        // The code attribute's text '406' comes back as an int.
        assertEquals(406, bounce.getErrorCode());
        assertEquals(3, MainController.getErrorType(bounce));
        assertEquals(5, MainController.getErrorCondition(bounce));
        // This bounce, with error type modify, is not informational; the wait-typed one below is.
        assertFalse(MainController.isInformational(bounce));

        MessageStanza wait = (MessageStanza) read("<message type='error'><body>x</body>"
                + "<error code='504' type='wait'><remote-server-timeout" + STANZAS + "/></error></message>");
        assertTrue(MainController.isInformational(wait));
    }
}
