/*
 * A screen that behaves as one of many forms, chosen by the integer mode. rebuild() lays out the
 * items for the current mode and ends by calling onKeyPressed() to set the soft-key labels.
 * onLeftSoftKey, onRightSoftKey and onFireKey then act on that same mode, for example by sending
 * session requests, showing dialogs or leaving the screen. Several handlers move between modes by
 * changing mode and then calling refreshMode() and reset(): 2↔3 for choosing a service, 12↔13 and
 * 14↔15 for picking a language. The static serviceName and supportedServices are shared by every
 * instance. Replies to session requests arrive in onResponse after the form registers itself as
 * chat listener.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.nimbuzz.model.roster.Buddy;

/**
 * Row indexes in selectionList line up with selectedContacts in modes 5, 7-9 and 17-19, and with
 * accountList in modes 6 and 11, so code that reads a selection depends on the same rebuild having
 * filled both.
 */
public class ContactOptionsForm extends MenuScreen implements ItemListener,
		DialogListener, ContactListener {
	public int getMode() {
		return this.mode;
	}
	/**
	 * Static, so one value is shared across instances. It is set only when the menu key is pressed
	 * in mode 2, and then read by mode 3 code and isKnownService; mode 3 code calls equals on it,
	 * so it must have gone through mode 2 first or the call throws.
	 */
	private static String serviceName;

	/**
	 * Reloaded on every mode 3 rebuild; null is treated the same as a list that has no extra
	 * services in it.
	 */
	private static Vector supportedServices;

	/**
	 * Nothing runs after the switch, so return and break end the method the same way in every
	 * branch.
	 */
	public void onLeftSoftKey() {
		switch (mode) {
		case 1: {
			// Sends basic requests 7 and 5 with "0" and a roster set with null text and null
			// groups for the account's jid; when a callback is present, pendingIndex is handed
			// back to it.
			AppController.getSession().sendBasicRequest(7, account.jid, "0", 0);
			AppController.getSession().sendRosterSet(account.jid, null, 0, null);
			AppController.getSession().sendBasicRequest(5, account.jid, "0", 0);
			// The server sends no roster push, so the accepted requester joins the roster here.
			Buddy known = AppController.findContact(account.jid);
			if (known == null) {
				known = account;
				AppController.addContact(known);
			}
			known.presenceType |= 2;
			app.getMainScreen().refreshScreen();
			if (callback != null) {
				callback.onResult(1, pendingIndex);
				return;
			}
			break;
		}

		case 3: {

			// The default service always passes; any other service must appear in
			// supportedServices, or an error naming it is shown and nothing is sent.
			if (!serviceName.equals("nimbuzz")
					&& (supportedServices == null
					|| supportedServices.indexOf(serviceName) == -1)) {
				app.showError(25, serviceName);
				return;
			}

			// Supported services that are not in the fixed list fall through to break and do
			// nothing.
			if (isKnownService()) {
				// Trimmed first, so a username of only spaces counts as empty and gets focus back.
				if (usernameField.getText().trim().length() == 0) {
					onItemFocused(usernameField);
					app.showMessage(3, null,
							AppController.getString((short) 244),
							this);
					return;
				}

				// build jid...
				String text = null;

				if (serviceName.equals("nimbuzz")) {
					String userName = usernameField.getText().trim();
					int atIndex = userName.indexOf("@");
					if (atIndex != -1) {
						userName = userName.substring(0, atIndex);
					}
					text = userName + "@" + AppController.getDefaultDomain();
				} else if (serviceName.equals("gtalk")
						&& usernameField.getText().indexOf("@") == -1) {
					// Reached for the one service that needs a full address when the untrimmed
					// username has no @.
					onItemFocused(usernameField);
					app.showMessage(3, null,
							AppController.getString((short) 267),
							this);
					return;
				}

				// Still null for every non-default service that passed the checks above, so the
				// trimmed input is used as typed.
				if (text == null) {
					text = usernameField.getText().trim();
				}

				// Only the part before the first @ is checked, e.g. "a b@host" checks "a b"; text
				// without @ is checked whole.
				int atIndex = text.indexOf("@");
				String userName = text;
				if (atIndex >= 0) {
					userName = text.substring(0, atIndex);
				}

				if (!RosterView.isUrlSafe(userName)) {
					onItemFocused(usernameField);
					app.showMessage(3, null,
							AppController.getString((short) 245),
							this);
					return;
				}

				boolean isService = !serviceName.equals("nimbuzz");

				// build account and check for duplicate..
				if (isService) {
					text = text.replace('@', '%');
					text += "@" + serviceName + "."
							+ AppController.getDefaultDomain();
				}
				// The duplicate check runs on the final built jid, so it must come after the
				// folding above; the first match shows its display name and stops before any
				// request is sent.
				Buddy[] arr = AppController.getContacts();
				for (int item_i = 0; item_i < arr.length; item_i++) {
					if (arr[item_i].isSameAs(text)) {
						String nick = arr[item_i].getDisplayName();
						app.showMessage(3, null, AppController
								.getString((short) 242, nick),
								this);
						return;
					}
				}

				// send subscription request
				AppController.getSession().sendBasicRequest(5, text, null, 0);

				// The confirmation is shown over the main screen, not this form, because the form
				// has already been left.
				app.showMainMenu();
				app.showMessage(3, null, AppController
						.getString((short) 858), app
						.getMainScreen());
				return;
			}
			break;
		}

		case 4: {
			// An empty field with a stored name clears it, and non-empty text that differs
			// replaces it; both send the roster set with the account's groups and save the
			// account. Unchanged text sends nothing, but the main menu still follows.
			String rosterName = account.getRosterName();
			if ((statusField.getText().length() == 0)
					&& (rosterName != null)) {
				AppController.getSession().sendRosterSet(account.jid, null, 0,
						account.groups);
				account.setRosterName(null);
				AppController.updateContact(account);
			} else if ((statusField.getText().length() > 0)
					&& ((rosterName == null)
							|| !rosterName.equals(statusField.getText()))) {
				AppController.getSession().sendRosterSet(account.jid,
						statusField.getText(), 0, account.groups);
				account.setRosterName(statusField.getText());
				AppController.updateContact(account);
			}
			app.showMainMenu();
			return;
		}

		case 5: {
			// Selected rows are copied in list order into an array sized by the selected count.
			// hasSubmitted makes onAfterClose and the close callbacks go to the main menu once the
			// message closes.
			int selectedCount = selectionList.getSelectedCount();
			if (selectedCount != 0) {
				boolean[] selection = selectionList.getSelection();
				Buddy[] accs = new Buddy[selectedCount];
				int a = 0;
				for (int i = 0; i < selection.length; i++) {
					if (selection[i]) {
						accs[a] = (Buddy) selectedContacts.elementAt(i);
						a++;
					}
				}
				AppController.getSession().sendContactsTo(accs, account);
				hasSubmitted = true;
				app.showMessage(2, null, AppController
						.getString((short) 247), this);
			} else {
				app.showMessage(2, null, AppController
						.getString((short) 266), this);
			}
			return;
		}

		case 6: {
			// Each selected accountList entry gets a roster set with null text and its
			// groups, then basic request 5 with "0".
			if (selectionList.getSelectedCount() == 0) {
				app.showMessage(2, null, AppController
						.getString((short) 266), this);
			} else {
				boolean[] selection = selectionList.getSelection();
				for (int i = 0; i < selection.length; i++) {
					if (selection[i]) {
						AppController.getSession().sendRosterSet(
								accountList[i].jid, null, 0,
								accountList[i].groups);
						AppController.getSession().sendBasicRequest(5,
								accountList[i].jid, "0", 0);
					}
				}
				app.showMainMenu();
			}
			return;
		}

		case 7:
		case 8:
		case 9:
			// An empty or null contact vector skips everything. Otherwise a ChatRoom of the
			// selected contacts is built; mode 8 makes it the launcher's subject, and mode 7
			// drops the subject.
			if (selectedContacts!=null && selectedContacts.size()>0) {
				if (selectionList.getSelectedCount()!=0) {
					boolean[] selection = selectionList.getSelection();
					ChatRoom chatRoom=new ChatRoom(AppController.getString((short) 263));
					for(int i = 0; i < selection.length; i++) {
						if (selection[i]) {
							chatRoom.addItem((Buddy)selectedContacts.elementAt(i));
						}
					}
					if (mode==7)
						app.getLauncher().clearSubject();
					else if (mode==8)
						app.getLauncher().setSubject(chatRoom);
				} else {
					app.showMessage(3, null, AppController.getString((short) 266), this);
				}
			}
			break;
		case 10:
		{
			app.goBack();
			break;
		}
		case 11:
		{
			// The nicks array is sized by the selected count, so it is filled exactly with the
			// jids of the selected accountList rows; the chat screen's selected room must be a
			// ChatRoom.
			if (selectionList.getSelectedCount()!=0) {
				ChatRoom room=(ChatRoom)app.getChatScreen().getCurrentItem();
				String[] nicks=new String[selectionList.getSelectedCount()];
				boolean[] selection = selectionList.getSelection();
				int nickIndex=0;
				for( int i = 0; i < selection.length; i++ ) {
					if (selection[i]) {
						nicks[nickIndex]=accountList[i].jid;
						nickIndex++;
					}
				}
				AppController.getSession().sendRoomInvites(room.jid, nicks);
				app.goBack();
			} else {
				app.showMessage(2, null, AppController.getString((short) 266), this);
			}
			break;
		}

		case 12 : {
			// A null field skips its own check. Registering as chat listener before sending is
			// what routes the reply to onResponse.
			if (numberField != null && RosterView.isBlank(numberField.getText())) {
				app.showAlert(AppController.getString((short) 273), true, false);
				return;
			} else if (nicknameField != null && RosterView.isBlank(nicknameField.getText())) {
				app.showAlert(AppController.getString((short) 278), true, false);
				return;
			}
			else {
				app.showMainMenu();
				app.showProgress(1, null, null, AppController.getString((short) 254), this);
				AppController.getSession().setChatListener(this);

				AppController.getSession().sendSmsInvite(new String[] {numberField.getText().trim()} , nicknameField.getText().trim(), languageCode);
			}
			break;
		}

		case 14 : {
			// Same flow as mode 12, but the stored languageEntries are sent in place of a typed
			// number.
			if (nicknameField != null && RosterView.isBlank(nicknameField.getText())) {
				app.showAlert(AppController.getString((short) 278), true, false);
				return;
			} else {
				app.showMainMenu();
				app.showProgress(1, null, null, AppController.getString((short) 254), this);
				AppController.getSession().setChatListener(this);
				AppController.getSession().sendSmsInvite(languageEntries, nicknameField.getText().trim(), languageCode);
			}
			break;
		}

		case 17: {
			if (selectionList.getSelectedCount() != 0) {
				// Runs only when at least one row is selected; the task is given this form.
				new ConnectTask(this).start();
			} else {
				app.showMessage(2, null, AppController
						.getString((short) 266), this);
			}
			break;
		}

		case 18: {
			if (selectionList.getSelectedCount() == 0) {
				app.showMessage(2, null, AppController
						.getString((short) 266), this);
			} else {
				// Selected contacts and resultCode are passed on to the accounts screen with the
				// value 30.
				app.showAccounts(30, null,
						false, getSelectedAccounts(), resultCode);
			}
			break;
		}

		case 19: {
			if (selectionList.getSelectedCount() != 0) {
				app.sendFiles(getSelectedAccounts());
			} else {
				app.showMessage(2, null, AppController
						.getString((short) 266), this);
			}
			break;
		}

		}
	}

	/**
	 * Defaults the language lazily on first use. Adds a label with the current language name, then
	 * an underlined entry that starts checked; onFireKey in modes 12 and 14 only asks for the
	 * language list while this entry is checked.
	 */
	private void addLanguagePicker(String description) {
		if (languageCode==null) {
			languageCode = "eng";
			languageName = "English";
		}

		addItem(new MessageBox(0, 20, 8, 4, 2, 2, this,
				description+": "+languageName, font));
		confirmButton=new ListEntry(0, 20, 4, 0, 2, 2, this,
				Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, MenuItem.getFontSize(font)), null, null, null, AppController.getString((short) 233));
		confirmButton.setChecked(true);
		addItem(confirmButton);
	}

	/**
	 * Seeds the field from nicknameText, which onFireKey saves before leaving for the language
	 * list, so typed text survives the trip. With no saved text, it falls back to a value taken
	 * from the jid in the settings.
	 */
	private void buildNicknameField() {
		nicknameField = new TextField(0, 20, 4, 4, 2, 2, this, font, 524288, 18,
				AppController.getString((short) 255), smallFont);
		if (nicknameText==null) {
			String jid = AppController.getSettings().jid;
			// The field takes at most 18 characters.
			if (jid!=null && jid.length()>18)
				jid = jid.substring(0, 18);
			nicknameField.setText(jid);
		} else {
			nicknameField.setText(nicknameText);
		}
		addItem(nicknameField);
	}

	/**
	 * Mode 1 sends basic requests 8 and 6 for the account, then chooses where to go next.
	 */
	public void onRightSoftKey() {
		switch (mode) {
		case 1: {
			AppController.getSession().sendBasicRequest(8, account.jid, "0",0);
			AppController.getSession().sendBasicRequest(6, account.jid, "0",0);
			if (callback != null) {
				callback.onResult(1, pendingIndex);
				return;
			}
			// Order of choice: the callback first, then the closing flag, then screen pendingIndex
			// (or 8 when it is -1) if any accounts exist, else the main menu.
			if (closing) {
				app.showMainMenu();
				return;
			}
			if (AppController.getPendingRequestCount() > 0) {
				if (pendingIndex == -1) {
					app.showScreen(8);
					return;
				}
				app.showScreen(pendingIndex);
				return;
			}
			app.showMainMenu();
			return;
		}

		case 2:
		case 4:
		case 5:
		case 6: {
			app.showMainMenu();
			return;
		}

		case 3: {
			// Goes back to the service list only once a right label has been set; rebuilding mode
			// 2 restores the row saved in selectedIndex2.
			if (rightLabel != null) {
				mode = 2;
				refreshMode();
				reset();
				return;
			}
			break;
		}

		case 7:
		case 8:
		case 9:
		case 17:
		case 18:
		case 19: {
			// A resultCode of 1, given through the int constructor, opens tab 2; the default -1
			// and any other value go to the main menu. Both inner cases return, so control never
			// falls into case 11.
			switch (resultCode) {
			case 1 : {
				app.showMainMenu();
				return;
			}

			default : {
				app.showMainMenu();
				return;
			}
			}
		}

		case 11: {
			app.goBack();
			return;
		}

		case 12 :
		case 14 : {
			app.showMainMenu();
			break;
		}

		// Leaves the language list without changing languageCode and goes back to the form it came
		// from.
		case 13 : {
			mode = 12;
			refreshMode();
			reset();
			return;
		}

		case 15 : {
			mode = 14;
			refreshMode();
			reset();
			return;
		}
		}
	}

	public void onFireKey() {
		switch (mode) {
		case 1: {
			// infoLabel exists only for default-service accounts, and the notification is shown
			// only while that entry is checked.
			if (infoLabel!=null && infoLabel.isChecked() && account.service.equals("nimbuzz"))
				app.showNotification(account.jid, 3);
			break;
		}

		case 2: {
			// Stored so that going back from mode 3 reselects this row. serviceNames has the same
			// order as the list rows because addServiceItem adds an item and its name together.
			selectedIndex2 = selectedIndex;
			serviceName = serviceNames.elementAt(selectedIndex)
					.toString();
			mode = 3;
			refreshMode();
			reset();
			return;
		}

		case 12 :
		case 14 : {
			// Saves the typed number and nickname into numberText and nicknameText so the rebuild
			// after the language list can restore them. The current mode value (12 or 14) is sent
			// as the request, and the reply is handled in onResponse under tag 3.
			// Fire on the other rows (the text fields open their input) must not ask too.
			if (confirmButton != null && confirmButton.isChecked() && getSelectedItem() == confirmButton) {
				if (numberField != null && numberField.getText() != null) {
					numberText=numberField.getText();
				}
				if (nicknameField != null && nicknameField.getText() != null){
					nicknameText=nicknameField.getText();
				}
				app.showProgress(1, null, null, AppController.getString((short) 395), this);
				AppController.getSession().setChatListener(this);
				AppController.getSession().sendLanguageListQuery(mode);
				return;
			}

			break;
		}

		case 13 :
		case 15 : {
			// payload holds the Vector of String[] set by onResponse: element 0 is kept as the
			// code and element 1 is the name shown in the list. Mode 13 returns to 12 and 15
			// returns to 14.
			Vector v = (Vector) payload;
			if (v != null && v.size() > 0 && choiceList != null) {
				int index = choiceList.getSelectedIndex();
				if (index != -1) {
					String[] item= (String[]) v.elementAt(index);
					languageCode = item[0];
					languageName = item[1];

					if (mode==13)
						mode=12;
					else if (mode==15)
						mode=14;
					refreshMode();
					choiceList = null;
					reset();
					return;
				}
			}
			break;
		}
		}
	}

	/**
	 * Each case adds the items for the current mode; the final onKeyPressed() call sets labels
	 * that match what was built.
	 */
	public void rebuild() {

		switch (mode) {
		case 1: {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 745)));

			String accountName=account.jid;
			if (accountName.indexOf("%")!=-1) {
				int atIndex=accountName.indexOf("@");
				if (atIndex!=-1)
					accountName=accountName.substring(0, atIndex).replace('%', '@');
			}

			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
					accountName, smallFont));
			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
					AppController.getString((short) 223), font));
			if (account.service.equals("nimbuzz")) {
				infoLabel=new ListEntry(0, 20, 6, 0, 4, 2, this,
						Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, MenuItem.getFontSize(font)), null, null, null, AppController.getString((short) 496));
				infoLabel.setChecked(true);
				addItem(infoLabel);
				showMidHint=true;
			}
			break;
		}

		case 2: {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 737)));
			// The default service is always row 0 (item type 4), followed by the names from
			// Assets; serviceNames grows in step with the rows.
			serviceNames = new Vector(20);

			// Add default service
			addServiceItem("nimbuzz", 4);

			// Add available services
			Vector services = Assets.getServiceNames();

			if (services != null) {
				for (int i = 0; i < services.size(); i++) {
					String name = services.elementAt(i).toString();

					addServiceItem(name, 0);
				}
			}
			// -1 means there is nothing to restore; the value is cleared after use so later
			// rebuilds start at the default row.
			if (selectedIndex2 != -1) {
				selectItem(selectedIndex2);
				selectedIndex2 = -1;
			} 
			break;
		}

		case 3: {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 737)));
			// Three layouts are possible. A supported, known service gets a username prompt, plus
			// a domain hint for the default service. A supported but unknown service gets a
			// message and no mid hint. An unsupported service gets a different message. The
			// condition groups as (listed && found) || default.
			supportedServices = AppController.getSupportedServices();
			String serviceLabel = Assets.getServiceLabel(serviceName);
			addItem(new ServiceItem(2, 20, 4, 0, 0, 0, this,
					Assets.getServiceIcon(serviceName),
					serviceLabel, smallFont));

			String title;
			if ((supportedServices != null)
					&& (supportedServices.indexOf(serviceName) != -1)
					|| serviceName.equals("nimbuzz")) {
				if (isKnownService()) {
					// prompt for username

					title = AppController.getString((short) 227,
							serviceLabel);
					addItem(new MessageBox(0, 20, 4, 0, 2, 2, this, title,
							font));
					usernameField = new TextField(0, 20, 4, 0, 2, 2,
							this, font, 524288, 50,
							AppController.getString((short) 225), smallFont);
					addItem(usernameField);

					if (serviceName.equals("nimbuzz")) {
						title = AppController.getString((short) 226,
								AppController.getDefaultDomain());
						addItem(new MessageBox(0, 20, 8, 0, 2, 2, this, title, font));
					}
				} else {
					showMidHint = false;
					title = AppController.getString((short) 270,
							serviceLabel);
					addItem(new MessageBox(0, 20, 4, 0, 2, 2, this, title, font));
				}
			} else {
				showMidHint = false;
				title = AppController.getString((short) 229, serviceLabel);
				addItem(new MessageBox(0, 20, 4, 0, 2, 2, this, title, font));
			}
			break;
		}

		case 4: {

			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 740)));

			if (account!=null) {
				Vector nav = account.getResources();
				String accountLabel;
				// presenceType 3, 1 and 2 have their own labels and every other value shares one;
				// only 3 and 1 get detailed labels from getStatusLabel and getAccountStatusLabel.
				if (account.presenceType == 3) {
					accountLabel = AppController.getString((short) 281);
				} else if (account.presenceType == 1) {
					accountLabel = AppController.getString((short) 284);
				} else if (account.presenceType == 2) {
					accountLabel = AppController.getString((short) 282);
				} else {
					accountLabel = AppController.getString((short) 283);
				}

				statusField = new TextField(0, 20, 4, 0, 2, 2, this, font,
						524288, 100,
						AppController.getString((short) 231), smallFont);

				addItem(statusField);
				if (account.getRosterName() != null)
					statusField.setText(account.getRosterName());
				// A null navigation vector skips the whole section, while an empty one shows the
				// placeholder text.
				if (nav != null) {
					addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
							AppController.getString((short) 262)
									+ ":", smallFont));
					int navSize = nav.size();

					if (navSize == 0) {
						addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
								AppController.getString((short) 269), font));
					} else {
						for (int i = 0; i < navSize; i++) {
							Navigation nc = (Navigation) nav.elementAt(i);
							String desc;

							// Each entry is labelled by the namespaces it supports, falling back
							// to its own displayName, and is followed by its status from
							// getAccountStatusLabel.
							if (nc.supports(SessionManager.midpNamespace)
									|| nc.supports(SessionManager.jabberNamespace)) {
								desc = AppController.getString((short) 275);
							} else if (nc.supports(SessionManager.wapNamespace)
									|| nc.supports(SessionManager.webNamespace))
								desc = AppController.getString((short) 276);
							else
								desc = nc.displayName;

							addItem(new MessageBox(0, 20, 4, 0, 2, 2,
									this, "- " + desc + " ("
											+ getAccountStatusLabel(nc) + ")", font));
						}
					}
				}

			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
					AppController.getString((short) 243) + ":", smallFont));
			String nick;
			// An empty nickname shows the jid instead; nickname is expected to be non-null.
			if (account.nickname.length() > 0) {
				nick = account.nickname;
			} else {
				nick = account.jid;
			}
			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this, nick, font));

			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
					AppController.getString((short) 264) + ":", smallFont));
			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
					account.accountName, font));
			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
					AppController.getString((short) 252) + ":", smallFont));
			// Null groups show the placeholder; an empty array adds no rows.
			if (account.groups != null) {
				for (int i = 0; i < account.groups.length; i++) {
					addItem(new MessageBox(0, 20, 4, 0, 2, 2, this, "- "
									+ account.groups[i], font));
				}
			} else {
				addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
						AppController.getString((short) 269), font));
			}
			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
					AppController.getString((short) 745) + ":", smallFont));
			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this, accountLabel,
					font));
			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
					AppController.getString((short) 484) + ":", smallFont));
			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
					getStatusLabel(), font));
			}
			break;
		}

		case 5: {
			String title = AppController
					.getString((short) 746);
			setTitle(RosterView.ellipsize(smallFont, screenWidth, title));

			// Cleared on every rebuild so a fresh visit does not go to the main menu on close.
			hasSubmitted = false;

			selectedContacts = AppController.getContacts(false);

			if (selectedContacts != null) {
				// keep only other nimbuzz contacts
				int idx = 0;
				while (idx < selectedContacts.size()) {
					Buddy contact = (Buddy) selectedContacts
							.elementAt(idx);
					if (!contact.isSameAs(account)
							&& contact.service.compareTo("nimbuzz") == 0) {
						idx++;
					} else {
						selectedContacts.removeElementAt(idx);
					}
				}
				String[] labelItems = new String[selectedContacts.size()];
				int size = selectedContacts.size();
				for (int item_i = 0; item_i < size; item_i++) {
					labelItems[item_i] = ((Buddy) selectedContacts
							.elementAt(item_i)).getDisplayName();
				}

				selectionList = new SelectionList(screenWidth, viewHeight,
						4, this, 1, font);
				addItem(selectionList);
				selectionList.setHeader(AppController.getString(
						(short) 277, account.getDisplayName()),
						font);
				selectionList.setItems(labelItems);
			} else
				showMidHint=false;
			break;
		}

		case 6: {
			String title = AppController
					.getString((short) 741);

			setTitle(RosterView.ellipsize(smallFont, screenWidth, title));
			selectionList = new SelectionList(screenWidth, viewHeight,
					4, this, 1, font);
			addItem(selectionList);
			selectionList.setHeader(AppController.getString(
					(short) 246, account.getDisplayName()),
					font);
			// Rows read "name (jid)" and allow multiple selection; accountList must be non-null in
			// this mode.
			String[] labelItems = new String[accountList.length];
			for (int item_i = 0; item_i < accountList.length; item_i++) {
				labelItems[item_i] = accountList[item_i].getDisplayName()+" ("+accountList[item_i].jid+")";
			}
			selectionList.setItems(labelItems);
			selectionList.setMultiSelect(true);
			break;
		}

		case 7: {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 739)));
			// Loads every visible contact; contacts from non-default services also show their
			// status in brackets.
			loadContacts(0);

			if (selectedContacts != null) {
				selectionList = new SelectionList(screenWidth, viewHeight,
						4, this, 1, font);
				addItem(selectionList);
				selectionList.setHeader(AppController.getString((short) 237), font);
				int size = selectedContacts.size();
				String[] labelItems = new String[size];
				for (int item_i = 0; item_i < size; item_i++) {
					Buddy contact = (Buddy) selectedContacts
							.elementAt(item_i);
					labelItems[item_i] = contact.getDisplayName();

					if (!contact.service.equals("nimbuzz"))
						labelItems[item_i] = labelItems[item_i] + " ("
								+ contact.accountName + ")";
				}
				selectionList.setItems(labelItems);
			} else
				showMidHint=false;
			break;
		}

		case 8 : {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 739)));

			selectedContacts = AppController.getContacts(false);

			if (selectedContacts!=null) {
				// Only contacts that filterAccounts keeps for the cipher namespace are offered;
				// when none remain, no list is added.
				selectedContacts = RosterView.filterAccounts(selectedContacts ,true, new String[]{SessionManager.cipherNamespace}, true);
				int size = selectedContacts.size();

				if (size > 0) {
					String[] labelItems = new String[size];
					for (int item_i = 0; item_i < size; item_i++) {
						Buddy contact = (Buddy) selectedContacts
								.elementAt(item_i);
						labelItems[item_i] = contact.getDisplayName();

						if (!contact.service.equals("nimbuzz"))
							labelItems[item_i] = contact.getDisplayName() + " ("
									+ contact.accountName + ")";
					}

					selectionList = new SelectionList(screenWidth, viewHeight,
							4, this, 1, font);
					addItem(selectionList);
					selectionList.setHeader(AppController
							.getString((short) 235), font);
					selectionList.setItems(labelItems);
				}
			}  else
						showMidHint=false;
			break;
		}

		case 9 : {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 739)));

			selectedContacts = AppController.getContacts(false);

			if (selectedContacts!=null) {
				// Same filtering as mode 8 with the bot and agent namespaces, but an empty result
				// shows a message instead of a list.
				selectedContacts = RosterView.filterAccounts(selectedContacts ,true, new String[]{SessionManager.botNamespace,SessionManager.agentNamespace}, true);
				int size = selectedContacts.size();

				if (size > 0) {
					String[] labelItems = new String[size];
					for (int item_i = 0; item_i < size; item_i++) {
						Buddy contact = (Buddy) selectedContacts
								.elementAt(item_i);
						labelItems[item_i] = contact.getDisplayName();

						if (!contact.service.equals("nimbuzz"))
							labelItems[item_i] = labelItems[item_i] + " ("
									+ contact.accountName + ")";
					}

					selectionList = new SelectionList(screenWidth, viewHeight,
							4, this, 1, font);
					addItem(selectionList);
					selectionList.setHeader(AppController.getString((short) 239), font);
					selectionList.setItems(labelItems);
				} else {
					addItem(new MessageBox(0, 20, 8, 0, 2, 2, this, 
									AppController.getString((short) 265),font));					
				}
			}  else
						showMidHint=false;
			break;
		}

		case 10: {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 742)));
			// A read-only list of account names, or a placeholder when accountList is null or
			// empty.
			if (accountList!=null && accountList.length > 0)  {
				addItem(new MessageBox(0, 20, 8, 4, 2, 2, this,
					AppController.getString((short) 251), font));
				for (int i=0;i<accountList.length;i++)
					addItem(new MessageBox(0, 20, 4, 0, 2, 2, this, accountList[i].getDisplayName(),
						font)); 
			} else {
					addItem(new MessageBox(0, 20, 8, 0, 2, 2, this,
						AppController.getString((short) 268),
						font));
			}
			break;
		}

		case 11: {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 739)));
			String[] labelItems = new String[accountList.length];
			for (int item_i = 0; item_i < accountList.length; item_i++) {
				labelItems[item_i] = accountList[item_i].getDisplayName();
			}
			selectionList = new SelectionList(screenWidth, viewHeight,
					4, this, 1,
					font);
			addItem(selectionList);
			selectionList.setHeader(AppController.getString((short) 260), font);
			selectionList.setItems(labelItems);
			break;
		}

		case 12: {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 743)));

			 String numberLabel= AppController.getString((short) 258);
			 String languageLabel= AppController.getString((short) 261);
			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
				numberLabel, font));

			// The field starts with "+" unless a number was saved in numberText before the language
			// list.
			int constraints=RosterView.getDefaultColumns();
			numberField = new TextField(0, 20, 4, 0, 2, 2, this,font, constraints, 25,
				AppController.getString((short) 259),smallFont);
			if (numberText==null)
				numberField.setText("+");
			else
				numberField.setText(numberText);

			addItem(numberField);

			buildNicknameField();

			addLanguagePicker(languageLabel);
			break;
		}

		case 13 :
		case 15 : {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 738)));
			// payload must be a non-null Vector of String[] with at least two elements each;
			// element 1 becomes the row text.
			Vector v = (Vector) payload;

			choiceList = new SelectionList(screenWidth, viewHeight, 4, this, 3, font);
			addItem(choiceList);
			String[] langItems = new String[v.size()];
			for (int item_i = 0; item_i < v.size(); item_i++) {
				String[] arr = (String[]) v.elementAt(item_i);
				langItems[item_i] = arr[1];
			}
			choiceList.setItems(langItems);
			break;
		}

		case 14: {

			// payload is read only the first time. After a trip through mode 15, payload holds the
			// language Vector, and this guard keeps the original String[] entries.
			if (languageEntries==null)
				languageEntries = (String[]) payload;

			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 744)));

			addItem(new MessageBox(0, 20, 4, 0, 2, 2, this,
					AppController.getString((short) 256), font));

			buildNicknameField();
			addLanguagePicker(AppController.getString((short) 261));
			break;
		}

		case 17:
		case 18:
		case 19: {
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 739)));
			String comment = AppController
			.getString((short) 237);

			// mode is always 17, 18 or 19 here, so the initial header is always replaced. Modes 17
			// and 18 load online contacts and mode 19 loads visible ones.
			if (mode == 18) {
				comment = AppController
				.getString((short) 238);
				loadContacts(1);
			} 
			if (mode == 17) {
				comment = AppController
				.getString((short) 236);
				loadContacts(1);
			} 
			if (mode == 19) {
				comment = AppController
				.getString((short) 240);
				loadContacts(2);
			}

			if (selectedContacts != null) {
				selectionList = new SelectionList(screenWidth, viewHeight,
						4, this, 1, font);
				addItem(selectionList);
				selectionList.setHeader(comment, font);
				int size = selectedContacts.size();
				String[] labelItems = new String[size];
				for (int item_i = 0; item_i < size; item_i++) {
					Buddy contact = (Buddy) selectedContacts
							.elementAt(item_i);
					labelItems[item_i] = contact.getDisplayName();

					if (!contact.service.equals("nimbuzz"))
						labelItems[item_i] = labelItems[item_i] + " ("
								+ contact.accountName + ")";
				}
				selectionList.setItems(labelItems);
			}
			break;
		}
		}
		// Labels are set after the items so checks such as the one in mode 9 see the vector that
		// was just loaded.
		onAfterClose();
	}

	/**
	 * Tag 3 carries the reply to the language and list requests. A roster stanza with items
	 * becomes payload, and mode is set to 13 or 15 from the stanza's tag name before reset. An
	 * empty roster shows an alert and returns, an error stanza closes dialogs and alerts, and
	 * anything else is ignored.
	 */
	public void handleQuery(Message msg, int tag) {
		switch (tag) {
		case 3: {
			if (MainController.hasItemList(msg)) {
				Vector languages = MainController.getRosterItems(msg);
				if (languages.size() > 0) {
					payload = languages;
					if (msg.getTag().equals("NILang"))
						mode = 13;
					else if (msg.getTag().equals("NILangPL"))
						mode = 15;
					reset();
					app.closeDialogs();
				} else {
					app.showAlert(AppController.getString((short) 382), false, false);
					return;
				}
				
			} else if (MainController.isSmsInviteAnswer(msg)) {
				app.closeDialogs();
				app.showAlert(AppController.getString((short) 253), false, false);
			}
			break;
		}

		case 4: {
			// Uses the error text from the stanza, or a generic string when there is none.
			String text = MainController.getErrorText(msg);
			if (text == null)
				text = AppController
				.getString((short) 296);
			app.showMessage(3, null, text, this);
			break;
		}

		}

	}

	public boolean onPointerTapped(int x, int y) {
		return false;
	}

	public boolean onKeyUnhandled(int code, int type) {
		return false;
	}

	/**
	 * Sets soft-key labels per mode. Mode 3 repeats the rebuild's three-way decision so the labels
	 * match the layout, and mode 9 gets a left label only when there are contacts to act on.
	 */
	public void onAfterClose() {
		switch (mode) {
		case 1: {
			setLeftLabel(AppController.getString((short) 1));
			setRightLabel(AppController.getString((short) 32));
			break;
		}
		case 2: {
			setRightLabel(AppController.getString((short) 14));
			break;
		}
		case 3: {
			if ((supportedServices != null)
					&& (supportedServices.indexOf(serviceName) != -1)
					|| serviceName.equals("nimbuzz")) {
				if (isKnownService()) {
					setRightLabel(AppController.getString((short) 6));
					setLeftLabel(AppController.getString((short) 60));
				} else {
					setRightLabel(AppController.getString((short) 6));
				}
			} else {
				setRightLabel(AppController.getString((short) 59));
				setLeftLabel(AppController.getString((short) 96));
			}
			break;
		}
		case 4:
		case 5:
		case 6:
		case 8:
		case 11: {
			setRightLabel(AppController.getString((short) 14));
			setLeftLabel(AppController.getString((short) 60));
			break;
		}

		case 7: {
			setRightLabel(AppController.getString((short) 14));
			setLeftLabel(AppController.getString((short) 58));
			break;
		}

		case 9: {
			setRightLabel(AppController.getString((short) 14));
			if (selectedContacts!=null && selectedContacts.size()>0 )
				setLeftLabel(AppController.getString((short) 60));
			break;
		}

		case 10: {
			setLeftLabel(AppController.getString((short) 60));
			break;
		}

		case 12 :
		case 14 : {
			setRightLabel(AppController.getString((short) 6));
			setLeftLabel(AppController.getString((short) 74));
			break;
		}

		case 13 :
		case 15 : {
			setRightLabel(AppController.getString((short) 6));
			break;
		}

		case 17 :
		case 18 :
		case 19 : {
			setRightLabel(AppController.getString((short) 6));
			setLeftLabel(AppController.getString((short) 58));
			break;
		}

		}
	}

	// 0: all visible contacts, 1: online contacts, 2: visible contacts
	private void loadContacts(int which) {
		// Cleared first, so a null or empty source leaves it null (no list is built), while a
		// source with no matches leaves an empty vector. getContacts is called with true only for
		// which == 0, and null entries are skipped.
		selectedContacts = null;
		Vector buddies = AppController
		.getContacts(which == 0);
		if (buddies != null && buddies.size() > 0) {
			selectedContacts = new Vector();
			int count = buddies.size();
			Enumeration buddyEnum = buddies.elements();
			for (int i = 0; i < count; i++) {
				Buddy buddy = (Buddy) buddyEnum
				.nextElement();
				if (buddy != null) {
					if (which == 1 && buddy.isOnline()) {
						selectedContacts.addElement(buddy);
					} else if ((which == 0 || which == 2)
							&& buddy.isVisible()) {
						selectedContacts.addElement(buddy);
					}
				}
			}
		}

	}

	/**
	 * Maps the selection flags back to selectedContacts in order, e.g. flags [true,false,true]
	 * return contacts 0 and 2; the list and the vector must come from the same rebuild.
	 */
	private Buddy[] getSelectedAccounts() {
		boolean[] selection = selectionList.getSelection();
		Buddy[] accs = new Buddy[selectionList.getSelectedCount()];
		int a = 0;
		for (int i = 0; i < selection.length; i++) {
			if (selection[i]) {
				accs[a] = (Buddy) selectedContacts.elementAt(i);
				a++;
			}
		}
		return accs;
	}

	private void addServiceItem(String service, int type) {
		// tempField is only used while building the row and is cleared straight away; the name is
		// appended so serviceNames stays in step with the list rows.
		tempField = new ListEntry(0, 20, type, 0, 2, 2,
				this, font, Assets
						.getServiceIcon(service), null, null, Assets
						.getServiceLabel(service));
		addItem(tempField);
		tempField = null;
		serviceNames.addElement(service);
	}

	/**
	 * In mode 5 the screen is left for the main menu only after a submit; otherwise just the
	 * dialog closes and the form stays.
	 */
	public void onDialogClosed(int command) {
		switch (mode) {
		case 5:
			if (hasSubmitted)
				app.showMainMenu();
			else
				app.closeDialogs();
			break;
		default:
			app.closeDialogs();
		}
	}

	public void onDataRead(byte[] arr, long id) {}

	public void onItemsLoaded(AppController[] items) {}

	public void handleStanza(DataEvent evt) {}

	public void paintContent(Graphics g) {}

	public void onBytes(byte[] content) {}

	public boolean onPointerAt(int x, int y) {
		return false;
	}

	public boolean onPointerHeld(int x, int y) {
		return false;
	}

	public void onCommand(MenuItem item) {}

	public void onErrorFlag(Exception ex, boolean isSerious) {}

	public void onStatus(int status, AppController item) {}

	public void onShow() {}

	/**
	 * Set to "eng" on first use by addLanguagePicker and replaced by the code picked in mode 13 or
	 * 15.
	 */
	private String languageCode;
	private String languageName;
	private String[] languageEntries;
	/**
	 * Holds the number typed in mode 12 so it can be put back after the language list.
	 */
	private String numberText;

	public void updateContentHeight() {}
	/**
	 * List modes report the list's preferred height and modes 13 and 15 report the choice list's;
	 * every other mode, or a missing list, uses the view height.
	 */
	protected int getContentHeight() {
		int height = super.getViewHeight();
		switch (mode) {
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11: {
			if (selectionList != null)
				height = selectionList.getPreferredHeight();
			break;
		}
		case 13 :
		case 15 : {
			if (choiceList != null)
				height = choiceList.getPreferredHeight();
			break;
		}
		}
		return height;
	}
	/**
	 * Follows the same mode grouping as getContentHeight, so the scroll position and the content
	 * height always come from the same component.
	 */
	protected int getScrollOffset() {
		int offset = super.getScrollOffset();
		switch (mode) {
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11: {
			if (selectionList != null)
				offset = selectionList.getScrollPos();
			break;
		}
		case 13 :
		case 15 : {
			if (choiceList != null)
				offset = choiceList.getScrollPos();
			break;
		}
		}
		return offset;
	}

	/**
	 * Modes 1 and 10 hide the mid hint and all others show it; rebuild can still turn it off when
	 * a mode has nothing to select.
	 */
	private void refreshMode() {
		switch(mode) {
		case 1:
		case 10: {
			showMidHint=false;
			break;
		}
		default: showMidHint=true;
		}
	}

	private String getStatusLabel() {
		// The label at 287 is the result when presenceType is neither 3 nor 1, or when the status
		// code is outside 0-5.
		String s = AppController.getString((short) 287);
		if (account.presenceType == 3
				|| account.presenceType == 1) {
			switch (account.getStatus()) {
			case 0:
				s = AppController.getString((short) 287);
				break;
			case 1:
				s = AppController.getString((short) 272);
				break;
			case 2:
				s = AppController.getString((short) 232);
				break;
			case 3:
				s = AppController.getString((short) 250);
				break;
			case 4:
				s = AppController.getString((short) 249);
				break;
			case 5:
				s = AppController.getString((short) 271);
				break;
			}
		}
		return s;
	}

	private String getAccountStatusLabel(Navigation navigation) {
		// Returns the literal "unknown", not a localized string, when presence is neither 3 nor 1.
		// Kinds 2 and 7 are labelled by subtype (2, 3, 4, else a default), kind 3 has a fixed
		// label, and every other kind gets the same label as getStatusLabel's default.
		if (this.account.presenceType != 3
				&& this.account.presenceType != 1) {
			return "unknown";
		}
		switch (navigation.kind) {
		case 2:
		case 7: {
			if (navigation.subtype == 2) {
				return AppController.getString((short) 232);
			} else if (navigation.subtype == 3)
				return AppController.getString((short) 250);
			else if (navigation.subtype == 4)
				return AppController.getString((short) 249);
			return AppController.getString((short) 272);
		}
		case 3:
			return AppController.getString((short) 271);
		default:
			return AppController.getString((short) 287);
		}
	}

	private TextField statusField;
	private TextField usernameField;
	private TextField nicknameField;
	private TextField numberField;
	private SelectionList choiceList;
	private SelectionList selectionList;
	private Vector serviceNames = null;
	private Buddy account;
	private ListEntry infoLabel;
	private ListEntry tempField=null;

	private MainController callback;
	private Buddy[] accountList;
	private String nicknameText;

	// current screen mode
	private int mode;
	/**
	 * -1 means no service row is waiting to be reselected.
	 */
	private int selectedIndex2=-1;

	private Vector selectedContacts;
	/**
	 * Set only by a successful mode 5 submit and cleared on every rebuild.
	 */
	private boolean hasSubmitted;
	/**
	 * When true, mode 1's onRightSoftKey goes to the main menu unless a callback takes
	 * precedence.
	 */
	private boolean closing = false;
	/**
	 * Either the object passed to the constructor or the language Vector set by onResponse; modes
	 * 13-15 cast it.
	 */
	private Object payload;
	private ListEntry confirmButton;
	/**
	 * -1 means no target screen, so mode 1 falls back to screen 8.
	 */
	private int pendingIndex=-1;
	/**
	 * -1 unless the int constructor sets it; only the value 1 changes where modes 7-9 and 17-19
	 * go.
	 */
	private int resultCode=-1;

	/**
	 * @param mode Mode
	 * @param account Buddy
	 * @param seedContacts Buddy[]
	 * @param callback MainController
	 * @param closing boolean
	 */
	public ContactOptionsForm(final int mode, final Buddy account,
			final Buddy[] seedContacts, final MainController callback,
			boolean closing) {
		super();
		this.mode = mode;
		this.account = account;
		this.accountList = seedContacts;
		this.callback = callback;
		this.closing = closing;
		// Only the mid-hint flag is set here; items are added later by rebuild.
		refreshMode();
	}

	/**
	 * Leaves account, accountList and callback null, so this constructor suits only modes that do
	 * not read them.
	 */
	public ContactOptionsForm(final int mode, Object o) {
		this.mode = mode;
		payload=o;
		refreshMode();
	}

	/**
	 * Sets only resultCode, which decides where onRightSoftKey goes in modes 7-9 and 17-19.
	 */
	public ContactOptionsForm(final int mode, final int choice) {
			this.mode = mode;
			resultCode=choice;
			refreshMode();
	}

	/**
	 * Constructor for accounts
	 *
	 * @param mode int
	 * @param account Buddy
	 * @param callback MainController
	 * @param index int
	 */
	public ContactOptionsForm(final int mode, final Buddy account,
			final MainController callback, final int index) {
		// Chains through the three-argument constructor to the full one with no seed contacts and
		// closing false, then records the screen index.
		this(mode, account, callback);
		this.pendingIndex = index;
	}

	public ContactOptionsForm(final int mode, final Buddy account,
			final MainController callback) {
			this(mode, account, null, callback);
	}
	/**
	 * @param mode int
	 * @param account Buddy
	 * @param callback MainController
	 * @param closing boolean
	 */
	public ContactOptionsForm(final int mode, final Buddy account,
			final MainController callback, boolean closing) {
		this(mode, account, null, callback, closing);
	}

	public ContactOptionsForm(final int mode, final Buddy account,
			final Buddy[] seedContacts, final MainController callback) {
		this(mode, account, seedContacts, callback, false);
	}

	/**
	 * Only actions 2 and 3 react, with the same mode 5 rule as onAfterClose.
	 */
	public void onDialogConfirmed(int action) {
		if (action == 2
				|| action == 3) {
			switch (mode) {
			case 5 :
				if (hasSubmitted)
					app.showMainMenu();
				else
					app.closeDialogs();
				break;
			default :
				app.closeDialogs();
			}
		}
	}

	/**
	 * Modes 17-19 ignore this event; every other mode except 5 closes dialogs.
	 */
	public void onDialogCancelled(int action) {
		switch (mode) {
		case 5 : {
			if (hasSubmitted)
				app.showMainMenu();
			else
				app.closeDialogs();
			break;
		}
		case 17:
		case 18:
		case 19:
			break;
		default: app.closeDialogs();break;
		}
	}

	public void onException(Exception ex) {
		// Only a SecurityException shows an alert; any other exception is dropped.
		if (ex instanceof java.lang.SecurityException)
			app.showAlert(AppController.getString((short) 320), false,false);
	}

	public void onAccountsChanged(int changeType, Vector accounts) {
		// In mode 17 the accounts screen is reopened with the current selection, and changeType 3
		// is passed as the added flag.
		app.closeDialogs();
		if (mode == 17) {
			boolean added = (changeType == 3);
			app.showAccounts(0, accounts, added, getSelectedAccounts(),
					resultCode);
		} 

	}
	/**
	 * Membership in a fixed set of eight names; serviceName must be non-null.
	 */
	private boolean isKnownService() {
		return serviceName.equals("nimbuzz")
				|| serviceName.equals("yahoo")
				|| serviceName.equals("live")
				|| serviceName.equals("gtalk")
				|| serviceName.equals("icq")
				|| serviceName.equals("aim")
				|| serviceName.equals("myspace")
				|| serviceName.equals("skype");
	}

}
