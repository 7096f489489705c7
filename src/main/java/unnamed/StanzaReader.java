/*
 * Reads the server's XML stream (UTF-8) one top-level element at a time and builds the DataEvent
 * tree of each: Message for iq, MessageStanza for message, Presence for presence, DataEvent for
 * the rest. Entities are decoded, <?...?> and <!...> are skipped, names keep their prefix
 * ("stream:features").
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class StanzaReader {

    private final InputStreamReader in;
    private final char[] buf = new char[512];
    private int pos;
    private int len;

    // The start tag read last.
    private String tagName;
    private Hashtable tagAttrs;
    private boolean tagEmpty;

    public StanzaReader(InputStream in) throws IOException {
        this.in = new InputStreamReader(in, "UTF-8");
    }

    /**
     * The next top-level element. A stream header (<stream:stream ...>, also the one that answers
     * a restart) comes back as an element named "stream:stream" without children; null at
     * </stream:stream> or at the end of the input.
     */
    public DataEvent next() throws IOException {
        while (true) {
            int c = read();
            while (c != '<') {
                if (c == -1) {
                    return null;
                }
                c = read();
            }
            c = read();
            if (c == '?' || c == '!') {
                skipTo('>');
            } else if (c == '/') {
                if (readEndName().equals("stream:stream")) {
                    return null;
                }
            } else {
                readStartTag(c);
                if (tagName.equals("stream:stream")) {
                    return new DataEvent(tagName, null, tagAttrs);
                }
                DataEvent e;
                if (tagName.equals("iq")) {
                    e = new Message(null, tagAttrs);
                } else if (tagName.equals("message")) {
                    e = new MessageStanza(null, tagAttrs);
                } else if (tagName.equals("presence")) {
                    e = new Presence(null, tagAttrs);
                } else {
                    e = new DataEvent(tagName, null, tagAttrs);
                }
                if (!tagEmpty) {
                    readContent(e);
                }
                return e;
            }
        }
    }

    /**
     * Reads text and child elements up to the end tag of e. Text that is only white space is
     * dropped when the element has children.
     */
    private void readContent(DataEvent e) throws IOException {
        StringBuffer text = new StringBuffer();
        while (true) {
            int c = read();
            if (c == -1) {
                throw new IOException("end of stream inside <" + e.getName() + ">");
            } else if (c == '&') {
                text.append(readEntity());
            } else if (c != '<') {
                text.append((char) c);
            } else {
                c = read();
                if (c == '/') {
                    readEndName();
                    String t = text.toString();
                    if (t.length() > 0 && (e.getChildren() == null || t.trim().length() > 0)) {
                        e.setText(t);
                    }
                    return;
                } else if (c == '?' || c == '!') {
                    skipTo('>');
                } else {
                    readStartTag(c);
                    DataEvent child = new DataEvent(tagName, e, tagAttrs);
                    e.addChild(child);
                    if (!tagEmpty) {
                        readContent(child);
                    }
                }
            }
        }
    }

    /**
     * Reads a start tag whose '<' and first name character c were read; sets tagName, tagAttrs
     * (null when there are none) and tagEmpty (ends with "/>").
     */
    private void readStartTag(int c) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (c != -1 && c != '>' && c != '/' && !isSpace(c)) {
            sb.append((char) c);
            c = read();
        }
        tagName = sb.toString();
        tagAttrs = null;
        tagEmpty = false;
        while (true) {
            while (isSpace(c)) {
                c = read();
            }
            if (c == -1) {
                throw new IOException("end of stream in a tag");
            } else if (c == '>') {
                return;
            } else if (c == '/') {
                tagEmpty = true;
                skipTo('>');
                return;
            }
            sb.setLength(0);
            while (c != -1 && c != '=' && !isSpace(c)) {
                sb.append((char) c);
                c = read();
            }
            String key = sb.toString();
            while (c != -1 && c != '\'' && c != '"') {
                c = read();
            }
            int quote = c;
            sb.setLength(0);
            c = read();
            while (c != quote && c != -1) {
                if (c == '&') {
                    sb.append(readEntity());
                } else {
                    sb.append((char) c);
                }
                c = read();
            }
            if (tagAttrs == null) {
                tagAttrs = new Hashtable();
            }
            tagAttrs.put(key, sb.toString());
            c = read();
        }
    }

    private String readEndName() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = read();
        while (c != -1 && c != '>') {
            if (!isSpace(c)) {
                sb.append((char) c);
            }
            c = read();
        }
        return sb.toString();
    }

    /**
     * Decodes an entity whose '&' was read; an unknown one is kept as written.
     */
    private String readEntity() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = read();
        while (c != ';' && c != -1 && sb.length() < 10) {
            sb.append((char) c);
            c = read();
        }
        String name = sb.toString();
        if (name.equals("amp")) {
            return "&";
        } else if (name.equals("lt")) {
            return "<";
        } else if (name.equals("gt")) {
            return ">";
        } else if (name.equals("quot")) {
            return "\"";
        } else if (name.equals("apos")) {
            return "'";
        } else if (name.startsWith("#")) {
            try {
                int code;
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    code = Integer.parseInt(name.substring(2), 16);
                } else {
                    code = Integer.parseInt(name.substring(1));
                }
                return String.valueOf((char) code);
            } catch (NumberFormatException e) {
            }
        }
        return "&" + name + (c == -1 ? "" : String.valueOf((char) c));
    }

    private void skipTo(char end) throws IOException {
        int c = read();
        while (c != end && c != -1) {
            c = read();
        }
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }

    private int read() throws IOException {
        if (pos >= len) {
            len = in.read(buf, 0, buf.length);
            pos = 0;
            if (len <= 0) {
                len = 0;
                return -1;
            }
        }
        return buf[pos++];
    }
}
