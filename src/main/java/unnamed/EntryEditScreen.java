/*
 * Shows one EntryData either as an editable form or as a read-only details page, depending on the
 * mode passed to the constructor. The constructor only records mode and data and sets the middle
 * hint. rebuild must run before any key handling, because it creates the input widgets that
 * onLeftSoftKey reads without null checks. In the three editing modes, onLeftSoftKey validates the date,
 * builds a new EntryData from the widgets and opens it in a matching view mode. In the view modes,
 * rebuild lists each value under a heading, and onLeftSoftKey and onRightSoftKey leave the screen
 * through the app.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class EntryEditScreen extends MenuScreen {

    /**
     * One of the three editing modes, together with MODE_NEW_BIRTHDAY and MODE_ADD_CONTACT; only
     * these build input widgets in rebuild.
     */
    public static final int MODE_NEW_ENTRY = 2;

    /**
     * One of the MODE_ constants.
     */
    private int mode;
    /**
     * Cast to EntryData without a check in rebuild and onLeftSoftKey, so it must be one in every mode
     * they handle; view modes also need a non-null contact.
     */
    private Object data;

    /**
     * These widgets are created only by rebuild in an editing mode; in view modes, or before
     * rebuild runs, they stay null.
     */
    private TextField dayField;
    private TextField yearField;
    private ListEntry femaleCheck;
    private TextField addressField;
    private TextField cityField;
    private TextField countryField;
    private TextField nameField;
    private ListEntry maleCheck;
    private ListEntry unspecifiedCheck;
    private TextField noteField;
    private TextField monthField;
    /**
     * Modes 5 to 8 show data read-only. On save, each editing mode opens its result in a fixed
     * view mode: MODE_NEW_ENTRY to MODE_VIEW_ENTRY, MODE_NEW_BIRTHDAY to MODE_OPEN_PROFILE, and
     * MODE_ADD_CONTACT to MODE_OPEN_MAIL.
     */
    private static final int MODE_VIEW_ENTRY = 5;
    private static final int MODE_OPEN_MAIL = 6;
    private static final int MODE_OPEN_PROFILE = 7;
    private static final int MODE_OPEN_CHAT = 8;
    private static final int MODE_NEW_BIRTHDAY = 9;
    private static final int MODE_ADD_CONTACT = 10;

    public void paintContent(Graphics graphics) {
    }

    public void onCommand(MenuItem item) {
    }

    public boolean onPointerAt(int x, int y) {
        return false;
    }

    public boolean onKeyUnhandled(int keyCode, int state) {
        return false;
    }

    public boolean onPointerTapped(int x, int y) {
        return false;
    }

    public boolean onPointerHeld(int x, int y) {
        return false;
    }

    public void dispatchCommand(int commandId) {
        // The command id is passed unchanged as the index to select; no mapping happens here.
        selectIndex(commandId);
    }

    public void onDialogCancelled(int position) {
        if (position == 1) {
            app.closeDialogs();
        }
    }

    public void onFireKey() {
        // Keeps at most one of maleCheck, femaleCheck and unspecifiedCheck checked, in that
        // priority. For example, if maleCheck and unspecifiedCheck are both checked,
        // unspecifiedCheck is cleared. View modes take the default branch and do nothing.
        switch (mode) {
        default: {
            return;
        }

        case MODE_NEW_ENTRY:
        case MODE_NEW_BIRTHDAY:
        case MODE_ADD_CONTACT: {
            // The null checks let this run before rebuild has created the widgets.
            ListEntry male = this.maleCheck;
            ListEntry female = this.femaleCheck;
            ListEntry unspecified = this.unspecifiedCheck;
            if (male != null && male.isChecked()) {
                if (female != null) {
                    female.setChecked(false);
                }
                if (unspecified != null) {
                    unspecified.setChecked(false);
                }

            } else if (female != null && female.isChecked()) {
                if (male != null) {
                    male.setChecked(false);
                }
                if (unspecified != null) {
                    unspecified.setChecked(false);
                }

            } else if (unspecified != null && unspecified.isChecked()) {
                if (male != null) {
                    male.setChecked(false);
                }
                if (female != null) {
                    female.setChecked(false);
                }

            }
        }
        }
    }

    public EntryEditScreen(int mode, Object data) {
        this.mode = mode;
        this.data = data;
        // A mode outside the seven constants leaves showMidHint unchanged; no widgets are built
        // here.
        switch (mode) {
        case MODE_VIEW_ENTRY:
        case MODE_OPEN_MAIL:
        case MODE_OPEN_PROFILE:
        case MODE_OPEN_CHAT:
            showMidHint = false;
            break;
        case MODE_NEW_ENTRY:
        case MODE_NEW_BIRTHDAY:
        case MODE_ADD_CONTACT:
            showMidHint = true;
            break;
        }
    }

    public void onAfterClose() {
        // Sets the soft-key labels for the mode. MODE_VIEW_ENTRY and MODE_OPEN_PROFILE change only
        // the right label and keep whatever left label is already set.
        switch (mode) {
        case MODE_VIEW_ENTRY:
        case MODE_OPEN_PROFILE:
            setRightLabel(Strings.get((short) 6));
            break;
        case MODE_OPEN_MAIL:
        case MODE_OPEN_CHAT:
            setRightLabel(Strings.get((short) 6));
            setLeftLabel(Strings.get((short) 2));
            break;
        case MODE_NEW_ENTRY:
        case MODE_NEW_BIRTHDAY:
        case MODE_ADD_CONTACT:
            setLeftLabel(Strings.get((short) 60));
            setRightLabel(Strings.get((short) 14));
            break;
        }
    }

    public void onRightSoftKey() {
        // Each mode leaves for its own destination. MODE_NEW_ENTRY and MODE_VIEW_ENTRY share the
        // main menu, and an unlisted mode does nothing.
        switch (mode) {
        case MODE_NEW_ENTRY:
        case MODE_VIEW_ENTRY:
            app.showMainMenu();
            break;
        case MODE_OPEN_MAIL:
            app.closeViewer();
            break;
        case MODE_OPEN_PROFILE:
            app.showDefaultList();
            break;
        case MODE_OPEN_CHAT:
            app.closeEditor();
            break;
        case MODE_NEW_BIRTHDAY:
            app.goBack();
            break;
        case MODE_ADD_CONTACT:
            app.showScreen(PageScreen.PAGE_SETTINGS);
        }
    }

    public void onLeftSoftKey() {
        switch (mode) {
        // In MODE_OPEN_MAIL and MODE_OPEN_CHAT the current view is closed first, and a chat is
        // then opened for the entry's contact jid, so data must carry a non-null contact.
        case MODE_OPEN_MAIL: {
            EntryData entry = (EntryData) this.data;
            app.closeViewer();
            app.openChat(entry.contact.jid);
            break;
        }
        case MODE_OPEN_CHAT: {
            EntryData entry = (EntryData) this.data;
            app.closeEditor();
            app.openChat(entry.contact.jid);
            break;
        }
        case MODE_ADD_CONTACT:
        case MODE_NEW_BIRTHDAY:
        case MODE_NEW_ENTRY: {
            // Validation reads trimmed copies, but the EntryData below receives the untrimmed
            // field text.
            String dayTrim = dayField.getText().trim();
            String monthTrim = monthField.getText().trim();
            String yearTrim = yearField.getText().trim();

            // A date passes when all three parts are filled and isValidDate accepts them, or when
            // all three are empty. For example, day "5" with an empty month and year fails, so the
            // message is shown and no entry is created or opened.
            boolean validCombo = ((!RosterView.isBlank(dayTrim) && !RosterView.isBlank(monthTrim)
                    && !RosterView.isBlank(yearTrim) && RosterView.isValidDate(dayTrim, monthTrim, yearTrim))
                    || (RosterView.isBlank(dayTrim) && RosterView.isBlank(monthTrim) && RosterView.isBlank(yearTrim)));

            if (validCombo) {
                EntryData result = new EntryData(dayField.getText(), monthField.getText(), yearField.getText(),
                        EntryData.encodeGender(maleCheck.isChecked(), femaleCheck.isChecked()),
                        addressField.getText(), cityField.getText(), countryField.getText(), nameField.getText(),
                        noteField.getText());
                Strings.rememberName(result.name);
                Strings.rememberNote(result.note);
                int target = MODE_VIEW_ENTRY;
                switch (mode) {
                case MODE_NEW_BIRTHDAY:
                    target = MODE_OPEN_PROFILE;
                    break;
                case MODE_ADD_CONTACT:
                    target = MODE_OPEN_MAIL;
                    break;
                default:
                    break;
                }
                app.openEntry(result, target);
            } else {
                app.showMessage(Strings.get((short) 556), true, false);
            }
        }
        }
    }

    public void rebuild() {
        switch (mode) {
        case MODE_ADD_CONTACT:
        case MODE_NEW_BIRTHDAY:
        case MODE_NEW_ENTRY: {
            setTitle(RosterView.ellipsize(smallFont, screenWidth, Strings.get((short) 808)));
            // Widget values are read from data, which must be a non-null EntryData even when a new
            // entry is created.
            EntryData current = (EntryData) this.data;

            // addItem is called in this order: note, name, a heading, day, month, year, another
            // heading, the three check entries, then address, city and country.
            this.noteField = new TextField(0, 20, 4, 2, 2, 2, this, font, 524288,
                    160, Strings.get((short) 471), smallFont);
            this.noteField.setText(current.note);
            addItem(noteField);

            this.nameField = new TextField(0, 20, 4, 2, 2,
                    2, this, font, 524288, 64, Strings.get((short) 443), smallFont);
            this.nameField.setText(current.name);
            addItem(nameField);

            addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
                    Strings.get((short) 552), smallFont));

            this.dayField = new TextField(0, 20, 4, 2, 2,
                    2, this, font, 2, 2,
                    new StringBuffer().append(Strings.get((short) 557)).append(" (1-31)").toString(), smallFont);
            this.dayField.setText(current.day);
            addItem(this.dayField);

            this.monthField = new TextField(0, 20, 2, 2,
                    2, 2, this, font, 2, 2,
                    new StringBuffer().append(Strings.get((short) 563)).append(" (1-12)").toString(), smallFont);
            this.monthField.setText(current.month);
            addItem(this.monthField);

            this.yearField = new TextField(0, 20, 2, 2,
                    2, 2, this, font, 2, 4, Strings.get((short) 568),
                    smallFont);
            this.yearField.setText(current.year);
            addItem(this.yearField);

            addItem(new MessageBox(0, 20, 6, 0, 2, 2,
                    this, Strings.get((short) 560), smallFont));

            // The three check states are read from the stored gender. The boolean passed to
            // isGender selects male or female, and onLeftSoftKey encodes maleCheck and
            // femaleCheck back through EntryData.encodeGender.
            this.unspecifiedCheck = new ListEntry(0, 20, 1, 0, 2, 2, this,
                    font, 2, Strings.get((short) 558));
            this.unspecifiedCheck.setChecked(EntryData.isGenderUnspecified(current.gender));
            this.addItem(this.unspecifiedCheck);

            this.maleCheck = new ListEntry(0, 20, 1, 0, 2, 2, this,
                    font, 2, Strings.get((short) 562));
            this.maleCheck.setChecked(EntryData.isGender(current.gender, true));
            this.addItem(this.maleCheck);

            this.femaleCheck = new ListEntry(0, 20, 1, 0, 2, 2, this,
                    font, 2, Strings.get((short) 559));
            this.femaleCheck.setChecked(EntryData.isGender(current.gender, false));
            this.addItem(this.femaleCheck);

            this.addressField = new TextField(0, 20, 2, 2,
                    2, 2, this, font, 524288, 60,
                    Strings.get((short) 555), smallFont);
            this.addressField.setText(current.address);
            this.addItem(this.addressField);

            this.cityField = new TextField(0, 20, 2, 2,
                    2, 2, this, font, 524288, 60,
                    Strings.get((short) 566), smallFont);
            this.cityField.setText(current.city);
            this.addItem(this.cityField);

            this.countryField = new TextField(0, 20, 2, 2,
                    2, 2, this, font, 524288, 60,
                    Strings.get((short) 553), smallFont);
            this.countryField.setText(current.country);
            this.addItem(this.countryField);

            break;
        }
        // View modes add a heading box and a value box for each field; an empty value is shown as
        // "-".
        case MODE_OPEN_CHAT:
        case MODE_OPEN_PROFILE:
        case MODE_OPEN_MAIL:
        case MODE_VIEW_ENTRY: {
            EntryData details = (EntryData) this.data;
            // contact must be non-null, since its display name becomes the title.
            String title = details.contact.getDisplayName();

            setTitle(RosterView.ellipsize(smallFont, screenWidth, title));

            String aboutText = "-";
            if (!RosterView.isBlank(details.note)) {
                aboutText = details.note;
            }

            String nameText = "-";
            this.addItem(
                    new MessageBox(0, 20, 6, 0, 2, 2, this, Strings.get((short) 471), smallFont));
            this.addItem(new MessageBox(0, 20, 2, 0, 2, 2, this, aboutText,
                    font));

            if (!RosterView.isBlank(details.name)) {
                nameText = details.name;
            }

            this.addItem(
                    new MessageBox(0, 20, 6, 0, 2, 2, this, Strings.get((short) 443), smallFont));
            this.addItem(new MessageBox(0, 20, 2, 0, 2, 2, this, nameText,
                    font));

            String birthdayLabel;
            // The date is formatted only when day, month and year are all non-empty and month
            // parses as an integer; otherwise "-" is shown.
            if (RosterView.isBlank(details.day)) {
                birthdayLabel = "-";
            } else if (RosterView.isBlank(details.month)) {
                birthdayLabel = "-";
            } else if (RosterView.isBlank(details.year)) {
                birthdayLabel = "-";
            } else {
                try {
                    // month is stored 1-based while getMonthName takes a 0-based index. For
                    // example, day "7", month "3" and year "85" give "7-" + getMonthName(2) +
                    // "-85".
                    birthdayLabel = details.day + "-"
                            + ImageLoader.getMonthName((Integer.parseInt(details.month) - 1)) + "-" + details.year;
                } catch (NumberFormatException nfe) {
                    birthdayLabel = "-";
                }
            }
            this.addItem(
                    new MessageBox(0, 20, 4, 0, 2, 2, this, Strings.get((short) 554), smallFont));

            String genderText = "-";
            this.addItem(new MessageBox(0, 20, 2, 0, 2, 2, this,
                    birthdayLabel, font));

            if (!RosterView.isBlank(details.gender)) {
                genderText = EntryData.describeGender(details.gender);
            }

            String addressText = "-";
            this.addItem(
                    new MessageBox(0, 20, 6, 0, 2, 2, this, Strings.get((short) 560), smallFont));
            this.addItem(new MessageBox(0, 20, 2, 0, 2, 2, this, genderText,
                    font));

            if (!RosterView.isBlank(details.address)) {
                addressText = details.address;
            }

            String cityText = "-";
            this.addItem(
                    new MessageBox(0, 20, 6, 0, 2, 2, this, Strings.get((short) 555), smallFont));
            this.addItem(new MessageBox(0, 20, 2, 0, 2, 2, this, addressText,
                    font));

            if (!RosterView.isBlank(details.city)) {
                cityText = details.city;
            }

            this.addItem(
                    new MessageBox(0, 20, 6, 0, 2, 2, this, Strings.get((short) 566), smallFont));
            this.addItem(new MessageBox(0, 20, 2, 0, 2, 2, this, cityText,
                    font));

            String countryText = "-";
            if (!RosterView.isBlank(details.country)) {
                countryText = details.country;
            }

            this.addItem(
                    new MessageBox(0, 20, 6, 0, 2, 2, this, Strings.get((short) 553), smallFont));
            this.addItem(new MessageBox(0, 20, 2, 0, 2, 2, this,
                    countryText, font));

            break;
        }
        }

        // Soft-key labels are applied after the items in every mode by reusing onAfterClose.
        onAfterClose();
    }
}
