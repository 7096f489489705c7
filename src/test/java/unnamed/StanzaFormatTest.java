package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

import com.nimbuzz.model.roster.Buddy;

/**
 * The stanzas MainController's factories write, read back through StanzaReader, and the answers
 * (written as the server sends them) read by MainController's readers.
 */
public class StanzaFormatTest {

    private static final String D = "messenger.example";
    private static final String STANZAS = " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'";

    private static DataEvent read(String xml) throws Exception {
        return new StanzaReader(new ByteArrayInputStream(xml.getBytes("UTF-8"))).next();
    }

    private static DataEvent roundTrip(DataEvent e) throws Exception {
        return read(e.toXml());
    }

    @Test
    public void rosterRequestAndAnswer() throws Exception {
        Message req = (Message) roundTrip(MainController.createRosterRequest());
        assertEquals(1, req.getQueryType());
        assertEquals("jabber:iq:roster", req.findChild("query").getAttribute("xmlns"));
        assertFalse(MainController.isRosterResult(req));

        Message ans = (Message) read("<iq type='result' id='" + req.getId() + "'>"
                + "<query xmlns='jabber:iq:roster'>"
                + "<item jid='bob@" + D + "' name='Bob' subscription='both'><group>Friends</group></item>"
                + "<item jid='carol@" + D + "' subscription='to'/></query></iq>");
        assertEquals(2, ans.getQueryType());
        assertTrue(MainController.isRosterResult(ans));
        Buddy[] roster = MainController.parseRoster(ans);
        assertEquals(2, roster.length);
        assertEquals("bob@" + D, roster[0].jid);
        assertEquals("Bob", roster[0].getName());
        assertArrayEquals(new String[] {"Friends"}, roster[0].groups);
        assertEquals(3, roster[0].presenceType);
        assertEquals(2, roster[0].type);
        assertNull(roster[1].getName());
        assertEquals(1, roster[1].presenceType);

        Message empty = (Message) read("<iq type='result' id='9'><query xmlns='jabber:iq:roster'/></iq>");
        assertEquals(0, MainController.parseRoster(empty).length);

        DataEvent remove = roundTrip(MainController.createIndexedRequest("bob@" + D, null, 4, null));
        DataEvent item = remove.findChild("query").findChild("item");
        assertEquals("remove", item.getAttribute("subscription"));
        assertEquals("bob@" + D, item.getAttribute("jid"));
    }

    @Test
    public void presenceTypes() throws Exception {
        int[] codes = {5, 6, 7, 8, 2};
        for (int i = 0; i < codes.length; i++) {
            Presence p = (Presence) roundTrip(
                    MainController.createItemRequest(codes[i], "bob@" + D, "0", 0, null, null, null));
            assertEquals(codes[i], p.getTypeCode());
            assertEquals("bob@" + D, p.getAttribute("to"));
        }
        Presence leave = (Presence) roundTrip(MainController.createRoomPresence("lobby", "alice"));
        assertEquals(3, leave.getTypeCode());
        assertEquals("lobby@conference." + D + "/alice", leave.getAttribute("to"));

        Presence join = (Presence) roundTrip(MainController.createFlaggedRequest("lobby", "alice", true, "pw"));
        assertEquals(2, join.getTypeCode());
        assertEquals("pw", join.findChild("x").findChild("password").getText());
    }

    @Test
    public void chatMessagesOffersAndInvitations() throws Exception {
        MessageStanza out = new MessageStanza("bob@" + D, "a < b & c");
        out.setType(2);
        out.setChatState(12);
        MessageStanza in = (MessageStanza) roundTrip(out);
        assertEquals(2, in.getType());
        assertEquals(12, in.getChatState());
        assertEquals("a < b & c", in.getBody());
        assertFalse(MainController.isNicknameUpdate(in));

        Buddy carol = new Buddy("carol@" + D, "Carol", null, null, 0, null);
        carol.groups = new String[] {"Work"};
        MessageStanza offer = (MessageStanza) roundTrip(MainController.createContactsTo(
                new Contact[] {new Buddy("bob@" + D, null, null, null, 0, null)}, carol));
        assertEquals("bob@" + D, offer.findChild("addresses").findChild("address").getAttribute("jid"));
        assertTrue(MainController.hasRosterItems(offer));
        Vector items = MainController.getRosterItems(offer);
        Buddy[] added = MainController.filterItems(items, "add");
        assertEquals("carol@" + D, added[0].jid);
        assertEquals("Carol", added[0].getName());
        assertArrayEquals(new String[] {"Work"}, added[0].groups);
        assertNull(MainController.filterItems(items, "delete"));

        MessageStanza invite = (MessageStanza) read("<message from='lobby@conference." + D + "'>"
                + "<x xmlns='http://jabber.org/protocol/muc#user'><invite from='bob@" + D + "/home'/></x></message>");
        assertTrue(MainController.isInvitation(invite));
        assertEquals("bob@" + D, MainController.getInviter(invite));
        assertEquals("lobby", MainController.getRoomJid(invite));

        MessageStanza nick = (MessageStanza) read("<message from='bob@" + D + "'>"
                + "<nick xmlns='http://jabber.org/protocol/nick'>Bobby</nick></message>");
        assertTrue(MainController.isNicknameUpdate(nick));
        assertEquals("Bobby", MainController.getNickname(nick));
    }

    @Test
    public void roomSearchEnterAndLists() throws Exception {
        Message search = (Message) roundTrip(MainController.createStatusRequest("", 10, 20, false));
        assertEquals("conference." + D, search.getAttribute("to"));
        DataEvent set = search.findChild("query").findChild("set");
        assertEquals("10", set.findChild("max").getText());
        assertEquals("20", set.findChild("index").getText());

        Message ans = (Message) read("<iq type='result' id='" + search.getId() + "'>"
                + "<query xmlns='urn:messenger:muc#search'>"
                + "<item room='lobby' occupants='3' max='30' locked='false'/>"
                + "<item room='den' occupants='0' max='30' locked='true'/>"
                + "<set xmlns='http://jabber.org/protocol/rsm'><count>25</count></set></query></iq>");
        assertEquals(3, ans.getQueryType());
        assertEquals(0, MainController.getResultCode(ans));
        Vector rooms = MainController.parseRooms(ans, 10);
        assertEquals(2, rooms.size());
        TextItem lobby = (TextItem) rooms.elementAt(0);
        assertEquals("lobby", lobby.jid);
        assertEquals(3, lobby.getOccupants());
        assertEquals(30, lobby.getMaxOccupants());
        assertFalse(lobby.locked);
        assertTrue(((TextItem) rooms.elementAt(1)).locked);
        assertEquals(25, MainController.hashCount(ans));

        DataEvent enter = roundTrip(MainController.createNickQuery("alice", "lobby")).findChild("enter");
        assertEquals("lobby", enter.getAttribute("room"));
        assertEquals("alice", enter.getAttribute("nick"));
        assertEquals(2, MainController.getResultCode((Message) read("<iq type='result' id='4'>"
                + "<enter xmlns='urn:messenger:muc' room='lobby' code='2'/></iq>")));

        Message kick = (Message) read("<iq type='result' id='6'><query xmlns='urn:messenger:muc#lists' kind='kick'>"
                + "<item nick='bob'/><item nick='carol'/></query></iq>");
        assertTrue(MainController.isKickList(kick));
        assertFalse(MainController.isRoomOccupants(kick));
        assertArrayEquals(new String[] {"bob", "carol"}, MainController.getKickList(kick));
        assertNull(MainController.getBanList((Message) read(
                "<iq type='result' id='7'><query xmlns='urn:messenger:muc#lists' kind='ban'/></iq>")));
    }

    @Test
    public void languageListAndSmsAnswer() throws Exception {
        Message req = (Message) roundTrip(MainController.createCodeRequest(14));
        assertEquals("urn:messenger:lang", req.findChild("NILangPL").getAttribute("xmlns"));
        Message ans = (Message) read("<iq type='result' id='" + req.getId() + "'>"
                + "<NILangPL xmlns='urn:messenger:lang'><item code='en' name='English'/></NILangPL></iq>");
        assertTrue(MainController.isRosterStanza(ans));
        assertEquals("NILangPL", ans.getTag());
        String[] en = (String[]) MainController.getRosterItems(ans).elementAt(0);
        assertEquals("en", en[0]);
        assertEquals("English", en[1]);

        Message sms = (Message) read("<iq type='result' id='8'><invite xmlns='urn:messenger:sms'/></iq>");
        assertFalse(MainController.isRosterStanza(sms));
        assertTrue(MainController.isErrorStanza(sms));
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
        assertEquals(406, bounce.getErrorCode());
        assertEquals(3, MainController.getErrorType(bounce));
        assertEquals(5, MainController.getErrorCondition(bounce));
        assertFalse(MainController.isInformational(bounce));

        MessageStanza wait = (MessageStanza) read("<message type='error'><body>x</body>"
                + "<error code='504' type='wait'><remote-server-timeout" + STANZAS + "/></error></message>");
        assertTrue(MainController.isInformational(wait));
    }
}
