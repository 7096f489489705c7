package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static resources shared by all screens: images under /img (cached), the system fonts by size
 * index, the painted bars and highlights, the contact services (keys, labels, icons), month names
 * and the list of shipped languages with the saved choice.
 */
public class Assets {

    /** Current font size index: 1 small, 2 medium, 3 large. Nothing changes it yet. */
    private static int fontSizeIndex = 2;

    public static Font defaultFont = getFont(fontSizeIndex);

    /** Shipped languages, each a String[]{displayName, code}, in the order of languages.txt. */
    public static Vector languages;

    private static final Hashtable images = new Hashtable();

    private static final String LANGUAGE_STORE = "lang";
    private static String selectedLanguage;
    private static boolean languageRead;

    private static final int BAR_COLOR = 16750848;
    private static final int BAR_DARK_COLOR = 13448192;
    private static final int PLAIN_COLOR = 0x999999;

    /** Service keys besides the default service, with their labels in the same order. */
    private static final String[] SERVICE_KEYS = { "yahoo", "live", "gtalk", "icq", "aim", "myspace", "skype" };
    private static final String[] SERVICE_LABELS = { "Yahoo", "Windows Live", "Google Talk", "ICQ", "AIM", "MySpace", "Skype" };

    private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    static {
        languages = readLanguages();
    }

    /**
     * Forgets the loaded images (when memory runs out); they are loaded again when asked for.
     */
    public static void clearCache() {
        images.clear();
    }

    /**
     * Loads "/img/" + name + ".png" once and keeps it. Returns null when the image is missing or
     * cannot be read.
     */
    public static Image loadImage(String name) {
        if (name == null) {
            return null;
        }
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/img/" + name + ".png");
                images.put(name, image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    public static Image loadIcon(String name) {
        return loadImage(name);
    }

    /**
     * Scales the image to size x size pixels (nearest pixel) through its ARGB data.
     */
    public static Image resizeIcon(Image image, int size) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (size <= 0 || w <= 0 || h <= 0) {
            return image;
        }
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[size * size];
        for (int y = 0; y < size; y++) {
            int sy = y * h / size;
            for (int x = 0; x < size; x++) {
                dst[y * size + x] = src[sy * w + x * w / size];
            }
        }
        return Image.createRGBImage(dst, size, size, true);
    }

    // ---- fonts

    public static int getFontSizeIndex() {
        return fontSizeIndex;
    }

    public static int getFontStyle() {
        return getFontSizeIndex();
    }

    public static int defaultFontKey() {
        return getFontSizeIndex();
    }

    public static int defaultFontKind() {
        return getFontSizeIndex();
    }

    /**
     * Proportional plain font: index 1 or less small, 2 medium, 3 or more large.
     */
    public static Font getFont(int sizeIndex) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizeOf(sizeIndex));
    }

    public static Font loadFont(int sizeIndex) {
        return getFont(sizeIndex);
    }

    public static Font getBoldFont(int sizeIndex) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, sizeOf(sizeIndex));
    }

    public static Font loadBoldFont(int sizeIndex) {
        return getBoldFont(sizeIndex);
    }

    public static Font loadLabelFont(int sizeIndex) {
        return getBoldFont(sizeIndex);
    }

    private static int sizeOf(int sizeIndex) {
        if (sizeIndex <= 1) {
            return Font.SIZE_SMALL;
        }
        if (sizeIndex == 2) {
            return Font.SIZE_MEDIUM;
        }
        return Font.SIZE_LARGE;
    }

    /**
     * Distance from the top of a line of this font to its baseline.
     */
    public static int getBaseline(Font f) {
        return f.getBaselinePosition();
    }

    public static int baselineOf(Font f) {
        return getBaseline(f);
    }

    // ---- painters: plain filled rectangles

    /** Soft-key footer bar. */
    public static void drawFooterBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(BAR_COLOR);
        g.fillRect(x, y, w, h);
        g.setColor(BAR_DARK_COLOR);
        g.drawLine(x, y, x + w - 1, y);
    }

    /** Title bar at the top of the screen. */
    public static void fillHeader(Graphics g, int x, int y, int w, int h) {
        g.setColor(BAR_COLOR);
        g.fillRect(x, y, w, h);
        g.setColor(BAR_DARK_COLOR);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    /** Title bar of a list menu. */
    public static void drawListBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(BAR_COLOR);
        g.fillRect(x, y, w, h);
    }

    /** Title bar of a dialog. */
    public static void drawHeaderBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(BAR_DARK_COLOR);
        g.fillRect(x, y, w, h);
    }

    /** Scrollbar thumb; style 1 is the only one used. */
    public static void drawThumb(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(BAR_COLOR);
        g.fillRect(x, y, w, h);
    }

    /** Filled box with a one-pixel border; no caller passes true for the last argument. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int fill, int border, boolean flag) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Highlight behind a selected row; callers draw white text on it. */
    public static void drawSelected(Graphics g, int x, int y, int w, int h) {
        g.setColor(BAR_COLOR);
        g.fillRect(x, y, w, h);
    }

    public static void drawSelection(Graphics g, int x, int y, int w, int h) {
        drawSelected(g, x, y, w, h);
    }

    /** Background of an unselected group header row; callers draw white text on it. */
    public static void drawPlain(Graphics g, int x, int y, int w, int h) {
        g.setColor(PLAIN_COLOR);
        g.fillRect(x, y, w, h);
    }

    // ---- services (contact networks), keyed by the service string of a contact

    /**
     * The services offered besides the default one, as keys.
     */
    public static Vector getServiceNames() {
        Vector v = new Vector(SERVICE_KEYS.length);
        for (int i = 0; i < SERVICE_KEYS.length; i++) {
            v.addElement(SERVICE_KEYS[i]);
        }
        return v;
    }

    /**
     * Display name of a service: from the table, otherwise the key with its first letter in
     * upper case.
     */
    public static String getServiceLabel(String service) {
        if (service == null || service.length() == 0) {
            return "";
        }
        for (int i = 0; i < SERVICE_KEYS.length; i++) {
            if (SERVICE_KEYS[i].equals(service)) {
                return SERVICE_LABELS[i];
            }
        }
        return service.substring(0, 1).toUpperCase() + service.substring(1);
    }

    /** Icon of a service for contacts that are online: image service + "online". */
    public static Image getServiceIcon(String service) {
        return loadImage(service + "online");
    }

    /** Icon of a service for contacts that are offline: image service + "offline". */
    public static Image getOfflineIcon(String service) {
        return loadImage(service + "offline");
    }

    /** A group named after a service shows that service's icon. */
    public static Image getProtocolIcon(String name) {
        return getServiceIcon(name);
    }

    public static String getProtocolName(String name) {
        return getServiceLabel(name);
    }

    /** Title of a group named after a service. */
    public static String formatTitle(String title) {
        return getServiceLabel(title);
    }

    /**
     * Short month name for a 0-based month; other values give the 1-based number.
     */
    public static String getMonthName(int month) {
        if (month < 0 || month >= MONTHS.length) {
            return String.valueOf(month + 1);
        }
        return MONTHS[month];
    }

    // ---- languages

    /**
     * Reads /lang/languages.txt (UTF-8, lines "code=Display name"). Returns an empty Vector when
     * the file is missing.
     */
    private static Vector readLanguages() {
        Vector result = new Vector();
        InputStream in = null;
        try {
            in = Assets.class.getResourceAsStream("/lang/languages.txt");
            if (in == null) {
                return result;
            }
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer text = new StringBuffer();
            char[] buf = new char[256];
            int n;
            while ((n = reader.read(buf, 0, buf.length)) != -1) {
                text.append(buf, 0, n);
            }
            String all = text.toString();
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                start = end + 1;
                if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1).trim();
                }
                int eq = line.indexOf('=');
                if (eq > 0) {
                    String code = line.substring(0, eq).trim();
                    String name = line.substring(eq + 1).trim();
                    result.addElement(new String[] { name, code });
                }
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * The saved language code, or null when none has been saved yet.
     */
    public static synchronized String getSelectedLanguage() {
        if (!languageRead) {
            languageRead = true;
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(LANGUAGE_STORE, false);
                if (rs.getNumRecords() > 0) {
                    byte[] data = rs.getRecord(1);
                    if (data != null && data.length > 0) {
                        selectedLanguage = new String(data, "UTF-8");
                    }
                }
            } catch (Exception e) {
                selectedLanguage = null;
            } finally {
                closeStore(rs);
            }
        }
        return selectedLanguage;
    }

    /**
     * Saves the code of languages[index], so the next start skips the choice. An index outside
     * the list is ignored.
     */
    public static synchronized void saveLanguage(int index) {
        if (languages == null || index < 0 || index >= languages.size()) {
            return;
        }
        String code = ((String[]) languages.elementAt(index))[1];
        RecordStore rs = null;
        try {
            byte[] data = code.getBytes("UTF-8");
            rs = RecordStore.openRecordStore(LANGUAGE_STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            selectedLanguage = code;
            languageRead = true;
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Index in languages of the saved language, or -1 when none is saved or it is not shipped.
     */
    public static int getPlatformName() {
        String code = getSelectedLanguage();
        if (code != null && languages != null) {
            for (int i = 0; i < languages.size(); i++) {
                if (code.equals(((String[]) languages.elementAt(i))[1])) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
