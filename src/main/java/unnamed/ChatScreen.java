/*
 * Manages a chat view whose open conversations (contacts, ChatRoom rooms and TextItem rooms) live
 * in one static Overlay shared by every instance. The view has three modes: the default
 * conversation view, an invite list of room occupants, and a nickname list for kick, ban,
 * membership and admin actions. Menu commands reach onCommand, keyed by each MenuItem's
 * scrollIndex, and many of them send requests through AppController.getService() with this screen
 * registered as chat listener. Replies arrive in handleQuery, which fills nicks and switches mode
 * by setting needsRebuild and calling reset(). rebuild then adds the view for the new mode, and
 * onAfterClose rebuilds the soft-key menu for the current conversation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.nimbuzz.model.roster.Buddy;

public class ChatScreen extends MenuScreen implements AlertListener, DialogListener, ContactListener, ScreenListener {
	
	/**
	 * Static, so conversations outlive a single ChatScreen; the constructor only re-points its
	 * listener when one already exists.
	 */
	private static Overlay session;
	/**
	 * Emoticon codes loaded by the constructor; commands 20 and 21 index into this vector by menu
	 * row position.
	 */
	private static Vector labels;
	/**
	 * Created anew by rebuild in invite and nick modes; commands 11, 12 and 14 and applyChange
	 * read it and assume it exists.
	 */
	private SelectionList nickList;
	/**
	 * Room address saved when occupants or one of the four role lists is requested; later used to
	 * build occupant addresses and by applyChange.
	 */
	private String targetJid;
	/**
	 * Nicknames from the last list reply; row indices of nickList match this array because rebuild
	 * hands it to setItems.
	 */
	private String[] nicks;
	/**
	 * Result of the last Session toggle for a Buddy in addItem; when set, the right soft key also
	 * hides the chat screen and selects the current item on the main screen.
	 */
	private boolean starred = false;
	private int mode = MODE_DEFAULT;
	/**
	 * Saved on each onCommand; onAfterClose picks the left label from it and applyChange picks the
	 * room action (15 to 18).
	 */
	private int lastCommand;
	/**
	 * Set when the conversation list must be built again before the screen is shown.
	 */
	public boolean needsRebuild;
	private static final int MODE_DEFAULT = 1;
	private static final int MODE_INVITE = 2;
	private static final int MODE_CHANGE_NICK = 3;
	
	public void onDialogClosed(int code) {
		app.closeDialogs();
	}
	
	public void onDialogCancelled(int code) {
		app.closeDialogs();
	}
	
	/**
	 * A confirmation only refreshes the screen; the dialog is not closed here, unlike the close
	 * and cancel paths.
	 */
	public void onDialogConfirmed(int code) {
		app.refreshScreen();
	}
	
	/**
	 * For type 3 the reply is tested against each list kind in turn, and the first match stores
	 * its nicknames. An occupant list switches to invite mode only when it is not null; the other
	 * kinds go through showNotice, which switches to nick mode or shows the given text when the
	 * list is null. Type 4 shows the reply's error text, or a fixed text when none can be read.
	 */
	public void handleQuery(Message m, int type) {
		switch (type) {
		case 3:
			if (MainController.isRoomOccupants(m)) {
				nicks = MainController.getRoomOccupants(m);
				if (nicks != null) {
					mode = MODE_INVITE;
					needsRebuild = true;
					reset();
				}
				// Runs even when no occupants came back, so the progress dialog opened by command
				// 5 is dismissed either way.
				app.closeDialogs();
			} else if (MainController.isKickList(m)) {
				nicks = MainController.getKickList(m);
				showNotice(AppController.getText((short) 190));
			} else if (MainController.isBanList(m)) {
				nicks = MainController.getBanList(m);
				showNotice(AppController.getText((short) 192));
			} else if (MainController.isMemberList(m)) {
				nicks = MainController.getMemberList(m);
				showNotice(AppController.getText((short) 195));
			} else if (MainController.isAdminList(m)) {
				nicks = MainController.getAdminList(m);
				showNotice(AppController.getText((short) 196));
			}
			break;
		case 4:
			String error = MainController.getErrorText(m);
			if (error == null) {
				error = AppController.getText((short) 296);
			}
			app.showMessage(error, true, false);
			break;
		}
	}
	
	/**
	 * known tells whether a roster contact matched the nickname's address, with c being that
	 * contact. Command 11 sends a partial item request for an unknown address and returns to the
	 * default view, or asks for confirmation for a known one. Command 12 opens a conversation with
	 * the room occupant. Command 14 opens the contact with code 4, building a plain Buddy when
	 * none is known.
	 */
	private void handleNickAction(int command, boolean known, Buddy c, String jid) {
		switch (command) {
		case 11:
			if (!known) {
				AppController.getService().sendPartialItemRequest(5, jid, null, 0, AppController.getAccount().getJid(), AppController.getAccount().getPort());
				mode = MODE_DEFAULT;
				needsRebuild = true;
				reset();
			} else {
				String title = c.getDisplayName();
				app.showConfirm(3, null, AppController.getText((short) 242, title), this);
			}
			break;
		case 12:
			Buddy found = AppController.findContact(jid);
			if (found == null) {
				// The new Buddy is registered with AppController before it is added, so later
				// findContact calls return this same object.
				found = new Buddy(jid, null, null, null, 0, null, false);
				AppController.addContact(found);
			}
			addItem(found);
			mode = MODE_DEFAULT;
			session.refresh();
			needsRebuild = true;
			reset();
			break;
		case 14:
			if (!known) {
				c = new Buddy(jid, null, null, null, 0, null);
			}
			app.setListener(this);
			app.openContact(c.jid, 4);
			break;
		}
	}
	
	/**
	 * The command id comes from item.scrollIndex, not item.index; item.index is used only for the
	 * emoticon rows in cases 20 and 21.
	 */
	public void onCommand(MenuItem item) {
		int command = item.scrollIndex;
		lastCommand = command;
		switch (command) {
		case 1:
		// Both commands first send chat state 12 to a Buddy conversation. Command 1 then opens
		// prompt 2 and stops, while command 8 builds the first emoticon page.
		case 8: {
			Object currentItem = session.getCurrent();
			if (currentItem instanceof Buddy) {
				AppController.getService().sendChat((Buddy) currentItem, null, 12, false);
			}
			if (command == 1) {
				app.showPrompt(2, this);
				return;
			}
			int i = 0;
			int row = 1;
			// Row 0 opens the second page (command 22). Rows 1..12 map to info rows 0..11. row
			// advances even when getEmoticon returns null, so that slot stays null and case 20 can
			// read labels at index-1.
			MenuItem[] items = new MenuItem[13];
			items[0] = new MenuItem(22, AppController.getText((short) 56), null, true, true);
			while (i < 12) {
				String[] config = AppController.getEmoticon(i);
				if (config != null) {
					items[row] = new MenuItem(20, config[0], Assets.loadIcon(config[1]), true, false);
				}
				i++;
				row++;
			}
			openSubMenu(items, item, AppController.getText((short) 736));
			break;
		}
		case 2:
			close(false);
			break;
		// Sends chat state 14 to every Buddy entry before the entries are closed, because close
		// removes each one from the session.
		case 3: {
			int i = 0;
			Vector v = session.getEntries();
			int size = v.size();
			while (i < size) {
				Object o = v.elementAt(i);
				if (o instanceof Buddy) {
					AppController.getService().sendChat((Buddy) o, null, 14, false);
				}
				i++;
			}
			// Each conversation is closed as Close chat closes it.
			while (session.getCurrent() != null) {
				close(false);
			}
			// Reached after every conversation is closed; close itself also shows the list once
			// the last entry is gone.
			app.showChatList(true);
			break;
		}
		// Invites contacts to a ChatRoom. Candidates are the filtered roster minus contacts on
		// another service, contacts already in the room and the room owner. No action list is
		// shown when nobody remains.
		case 4: {
			Object currentItem = session.getCurrent();
			if (currentItem instanceof ChatRoom) {
				ChatRoom room = (ChatRoom) currentItem;
				Vector online = room.getItems();
				Vector fullList = RosterView.filterAccounts(AppController.getAllContacts(false), true, null, true);
				int total = fullList.size();
				if (total > 0) {
					// Walks backwards so that removeElement does not shift the entries still to be
					// checked; removing the last of five contacts leaves indices 0 to 3 in place.
					for (int i=total-1; i>=0; i--) {
						Buddy c = (Buddy) fullList.elementAt(i);
						if ((!c.service.equals("nimbuzz")) || ((online != null) && (online.indexOf(c) != -1)) || (c.jid.equals(room.ownerJid))) {
							fullList.removeElement(c);
						}
					}
					total = fullList.size();
					if (total > 0) {
						Buddy[] contacts = new Buddy[total];
						fullList.copyInto(contacts);
						app.showAction(11, null, contacts);
					}
				}
			}
			break;
		}
		// A ChatRoom shows action 10 with its online members, or with null when none are online. A
		// TextItem room starts an occupant request whose reply returns through handleQuery type 3.
		case 5: {
			Object currentItem = session.getCurrent();
			if (currentItem instanceof ChatRoom) {
				Buddy[] membersOnline = null;
				Vector online = ((ChatRoom) currentItem).getOnlineMembers();
				if ((online!=null) && (online.size()>0)) {
					int count = online.size();
					membersOnline = new Buddy[count];
					online.copyInto(membersOnline);
				}
				app.showAction(10, null, membersOnline);
			} else if (currentItem instanceof TextItem) {
				targetJid = ((TextItem) currentItem).jid;
				app.showProgress(1, null, null, AppController.getText((short) 198), this);
				AppController.getService().setChatListener(this);
				AppController.getService().requestOccupants(targetJid);
			}
			break;
		}
		case 9: {
			Object o = getCurrentItem();
			if (o instanceof Buddy) {
				Buddy c = (Buddy) o;
				if (c != null) {
					app.openContactMenu(new Buddy[] { c });
					app.setListener(this);
					app.showMenuScreen();
				}
			}
			break;
		}
		case 10: {
			Object o = getCurrentItem();
			if (o instanceof Buddy) {
				Buddy c = (Buddy) o;
				if (c != null) {
					app.setListener(this);
					app.showMultiAction(32, null, false, new Buddy[] { c }, null, 0L);
				}
			}
			break;
		}
		case 11:
		// Builds the address lowercased nickname@domain and takes the first roster contact whose
		// matchesJid accepts it. For nick "Bob" and domain d the address is bob@d.
		case 14: {
			int selection = nickList.getSelectedIndex();
			if (selection != -1) {
				boolean used = false;
				String jid = nicks[selection].toLowerCase()+"@"+AppController.getDomain();
				Buddy[] contacts = AppController.getContacts();
				Buddy c = null;
				for (int i=0; i<contacts.length; i++) {
					if (contacts[i].matchesJid(jid)) {
						used = true;
						c = contacts[i];
						break;
					}
				}
				handleNickAction(command, used, c, jid);
			}
			break;
		}
		// The occupant address joins targetJid, a fixed conference host and the lowercased
		// nickname as resource; the contact lookup of case 11 is skipped.
		case 12: {
			int selection = nickList.getSelectedIndex();
			if (selection != -1) {
				handleNickAction(command, false, null, targetJid + "@conference." + "messenger.example" + "/" + nicks[selection].toLowerCase());
			}
			break;
		}
		// Within this class these commands are created only by the room submenu of case 19, so the
		// current item is expected to be a TextItem; the cast throws otherwise. The reply comes
		// back through handleQuery.
		case 15:
		case 16:
		case 17:
		case 18:
			targetJid = ((TextItem) session.getCurrent()).jid;
			app.showProgress(1, null, null, AppController.getText((short) 199), this);
			AppController.getService().setChatListener(this);
			switch (command) {
			case 15:
				AppController.getService().requestKickList(targetJid);
				break;
			case 16:
				AppController.getService().requestBanList(targetJid);
				break;
			case 17:
				AppController.getService().requestMemberList(targetJid);
				break;
			case 18:
				AppController.getService().requestAdminList(targetJid);
				break;
			}
			break;
		// Three rows, plus a fourth for owners. The first is enabled only for moderators, the next
		// two only for admins or owners, and the owner row is always enabled.
		case 19: {
			int itemCount = 3;
			if (isOwner()) {
				itemCount++;
			}
			MenuItem[] subMenu = new MenuItem[itemCount];
			int index = 0;
			subMenu[index++] = new MenuItem(15, AppController.getText((short) 184), null, isModerator(), false);
			subMenu[index++] = new MenuItem(16, AppController.getText((short) 167), null, isAdmin(), false);
			subMenu[index++] = new MenuItem(17, AppController.getText((short) 209), null, isAdmin(), false);
			if (isOwner()) {
				subMenu[index++] = new MenuItem(18, AppController.getText((short) 180), null, true, false);
			}
			pushSubMenu(subMenu, item);
			break;
		}
		// Row 0 of the first page opens the next page, so the row at index 3 sends labels element
		// 2.
		case 20: {
			int i = item.index - 1;
			sendEmoticon((String) labels.elementAt(i));
			break;
		}
		// The second page starts at emoticon 12, so the row at index 0 sends labels element 12,
		// matching getEmoticon(12) in case 22.
		case 21: {
			int i = item.index + 12;
			sendEmoticon((String) labels.elementAt(i));
			break;
		}
		// Eleven rows for emoticons 12 to 22. idx advances even when getEmoticon returns null, so
		// each row stays aligned with the offset used by case 21.
		case 22: {
			int i = 12;
			MenuItem[] menu = new MenuItem[11];
			int idx = 0;
			while (i < 23) {
				String[] config = AppController.getEmoticon(i);
				if (config != null) {
					menu[idx] = new MenuItem(21, config[0], Assets.loadIcon(config[1]), true, false);
				}
				i++;
				idx++;
			}
			openSubMenu(menu, item, AppController.getText((short) 736));
			break;
		}
		}
	}
	
	/**
	 * In default mode the menu depends on the current entry: a Buddy that is not offline or has
	 * messages, or any ChatRoom, gets the conversation menu; a TextItem room gets the room menu;
	 * anything else, including no entry, gets only close and close-all with no right label. The
	 * other modes set the left label from lastCommand.
	 */
	public void onAfterClose() {
		switch (mode) {
		case MODE_DEFAULT:		
			Object currentItem = session.getCurrent();
			if ((currentItem != null) && 
					((currentItem instanceof ChatRoom) || 
							((currentItem instanceof Buddy) && (((Buddy) currentItem).getStatus() != 5 || ((Buddy) currentItem).hasMessages())))) {
				MenuItem[] items;
				if (currentItem instanceof Buddy) {
					// Chat commands are always shown, the name entry never
					boolean chatCommands = true;
					boolean showName = false;
					// One row for close, two for the chat commands, one for the call when the
					// contact is on its own server, one more when sound is also enabled, and a
					// separator once there are more than two. On its own server with sound this
					// gives 1+2+1+1+1 = 6; otherwise 1+2+1 = 4.
					int rows = 1;
					int index = 0;
					if (chatCommands) {
						rows += 2;
					}
					Buddy c = (Buddy) currentItem;
					boolean available = c.isOnOwnServer();
					boolean soundEnabled = app.soundEnabled;
					boolean showCall = false;
					if (soundEnabled && available) {
						rows++;
					}
					if (available) {
						rows++;
						showCall = true;
					}
					boolean separator = false;
					if (rows > 2) {
						separator = true;
						rows++;
					}
					items = new MenuItem[rows];
					if (chatCommands) {
						items[index++] = new MenuItem(8, AppController.getText((short) 75), null, true, true);
						items[index++] = new MenuItem(1, AppController.getText((short) 77), null, true, false);
					}
					if (showName) {
						String name = c.getDisplayName();
						if (name != null) {
							if (name.length() >= 23) {
								name = name.substring(0, 20) + "...";
							}
						} else {
							name = "";
						}
						items[index] = new MenuItem(6, AppController.getText((short) 12) + " " + name);
						index++;
					}
					if (showCall) {
						items[index++] = new MenuItem(9, AppController.getText((short) 753), null, available, false);
					}
					if (soundEnabled && available) {
						items[index++] = new MenuItem(10, AppController.getText((short) 481), null, true, false);
					}
					if (separator) {
						items[index++] = new MenuItem(false);
					}
					items[index] = new MenuItem(2, AppController.getText((short) 21));
				} else {
					// A ChatRoom always gets six rows, including the invite (4) and members (5)
					// commands.
					items = new MenuItem[6];
					items[0] = new MenuItem(8, AppController.getText((short) 75), null, true, true);
					items[1] = new MenuItem(1, AppController.getText((short) 77));
					items[2] = new MenuItem(4, AppController.getText((short) 50));
					items[3] = new MenuItem(5, AppController.getText((short) 80));
					items[4] = new MenuItem(false);
					items[5] = new MenuItem(2, AppController.getText((short) 52));
				}
				setMenuItems(items);
				setRightLabel(AppController.getText((short) 6));
			} else if ((currentItem != null) && (currentItem instanceof TextItem)) {
				// The current item is a TextItem here, which isModerator and isAdmin cast to.
				// Moderators and admins get two extra rows: a separator and the submenu command
				// 19.
				int itemCount = 5;
				if (isModerator() || isAdmin()) {
					itemCount += 2;
				}
				int index = 0;
				MenuItem[] items = new MenuItem[itemCount];
				items[index++] = new MenuItem(8, AppController.getText((short) 75), null, true, true);
				items[index++] = new MenuItem(1, AppController.getText((short) 77));
				items[index++] = new MenuItem(5, AppController.getText((short) 79));
				if (isModerator() || isAdmin()) {
					items[index++] = new MenuItem(false);
					items[index++] = new MenuItem(19, AppController.getText((short) 54), null, true, true);
				}
				items[index++] = new MenuItem(false);
				items[index++] = new MenuItem(2, AppController.getText((short) 51));
				setMenuItems(items);
				setRightLabel(AppController.getText((short) 6));
			} else {
				MenuItem[] items = new MenuItem[2];
				items[0] = new MenuItem(2, AppController.getText((short) 21));
				items[1] = new MenuItem(3, AppController.getText((short) 7));
				setMenuItems(items);
				setRightLabel(null);
			}
			break;
		case MODE_INVITE:
		case MODE_CHANGE_NICK:		
			switch (lastCommand) {
			case 15:
				setLeftLabel(AppController.getText((short) 457));
				break;
			case 16:
				setLeftLabel(AppController.getText((short) 424));
				break;
			case 17:
				setLeftLabel(AppController.getText((short) 493));
				break;
			case 18:
				setLeftLabel(AppController.getText((short) 453));
				break;
			default:
				setLeftLabel(null);
				break;
			}
			setRightLabel(AppController.getText((short) 6));
			break;
		}
	}
	
	/**
	 * Sending chat state 12 happens only when the dialog will open.
	 */
	public void openMessageInput() {
		// The limit is 560 characters for buddies and 200 for rooms. An offline (status 5) buddy
		// with no messages gets no dialog.
		int maxLen = 560;
		String title = null;
		boolean open = true;
		if (session.getCurrent() instanceof Buddy) {
			Buddy c = (Buddy) session.getCurrent();
			if ((c == null) || ((c.getStatus()==5) && (!c.hasMessages()))) {
				open = false;
			} else {
				AppController.getService().sendChat(c, null, 12, false);
			}
			// The title is read even when no dialog opens, so a null current Buddy would fail
			// here.
			title = c.getDisplayName();
		} else if (session.getCurrent() instanceof ChatRoom) {
			title = ((ChatRoom) session.getCurrent()).name;
			maxLen = 200;
		} else if (session.getCurrent() instanceof TextItem) {
			title = ((TextItem) session.getCurrent()).jid;
			maxLen = 200;
		}
		if (open) {
			app.showInputDialog(null, this, AppController.getText((short) 578, title), null, maxLen, 0, true, null, null, AppController.getInputMode());
		}
	}
	
	/**
	 * A non-empty line is first shown through showText, then sent: rooms and TextItems via
	 * sendRoomMessage with their jid, contacts via sendChat with state 11. The input is dismissed
	 * whether or not anything was sent.
	 */
	public void onTextEntered(String msg) {
		MainController.setTransferPending(false);
		if ((msg != null) && (msg.length() > 0)) {
			showText(msg);
			if (!(session.getCurrent() instanceof Buddy)) {
				String reference = null;
				if (!(session.getCurrent() instanceof ChatRoom)) {
					if (session.getCurrent() instanceof TextItem) {
						reference = ((TextItem) session.getCurrent()).jid;
					}
				} else {
					reference = ((ChatRoom) session.getCurrent()).jid;
				}
				if (reference != null) {
					AppController.getService().sendRoomMessage(reference, msg);
				}
			} else {
				// The first line carries 'active' even before the partner showed chat states, so
				// that both sides start sending them.
				AppController.getService().sendChat((Buddy) session.getCurrent(), msg, 11, true);
			}
		}
		app.dismissInput(this);
		app.clearMediaScreen();
	}
	
	/**
	 * A TextItem is marked inactive and removed from AppController, and rooms of either kind get a
	 * presence unless force is set. A Buddy gets chat state 15 and is dropped from the contacts
	 * when it has a room name. The entry is then removed, and either the menu is rebuilt or, with
	 * nothing left, the chat screen is hidden and the chat list shown.
	 */
	public void close(boolean force) {
		if (!(session.getCurrent() instanceof Buddy)) {
			if (session.getCurrent() instanceof TextItem || session.getCurrent() instanceof ChatRoom) {
				String reference = null;
				if (!(session.getCurrent() instanceof ChatRoom)) {
					if (session.getCurrent() instanceof TextItem) {
						TextItem chat = (TextItem) session.getCurrent();
						chat.active = false;
						reference = chat.jid;
						AppController.removeRoom(chat);
					}
				} else {
					reference = ((ChatRoom) session.getCurrent()).jid;
				}
				if ((reference != null) && (!force)) {
					AppController.getService().sendRoomPresence(reference);
				}
			}
		} else {
			Buddy contact = (Buddy) session.getCurrent();
			AppController.getService().sendChat(contact, null, 15, false);
			if (contact.getRoomName() != null) {
				AppController.removeContact(contact);
			}
		}
		// Must follow the branches above, which all read the current entry.
		session.removeCurrent();
		if (session.getEntries().size() > 0) {
			onAfterClose();
		} else {
			MainController.hideChatScreen();
			app.showChatList(true);
		}
	}
	
	/**
	 * Compares jids case-insensitively for ChatRoom and TextItem entries only, so Buddy entries
	 * never match. The first match is returned; name must not be null.
	 */
	public Object findByName(String name) {
		Vector items = session.getEntries();
		if (items != null) {
			int size = items.size();
			if (size > 0) {
				for (int i=0; i<size; i++) {
					Object o = items.elementAt(i);
					if (o instanceof ChatRoom) {
						ChatRoom room = (ChatRoom) o;
						if (room.jid.toLowerCase().equals(name.toLowerCase()))
							return room;
					} else if (o instanceof TextItem) {
						TextItem c = (TextItem) o;
						if (c.jid.toLowerCase().equals(name.toLowerCase()))
							return c;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * A ChatRoom matches when its name equals the argument exactly, case included, while a
	 * TextItem matches on jid ignoring case.
	 */
	public Object findByJid(String jid) {
		Vector items = session.getEntries();
		if (items != null) {
			int size = items.size();
			if (size > 0) {
				for (int i=0; i<size; i++) {
					Object o = items.elementAt(i);
					if (o instanceof ChatRoom) {
						Contact contact = (ChatRoom) o;
						if (contact.name.equals(jid))
							return contact;
					} else if (o instanceof TextItem) {
						TextItem tItem = (TextItem) o;
						if (tItem.jid.toLowerCase().equals(jid.toLowerCase()))
							return tItem;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * With several rows, a tap inside a row and between header and footer either selects that row
	 * (when it is focusable) or fires the selected row. The press is then passed to the selected
	 * row and the canvas repainted. A single row receives the press directly and counts only when
	 * it handles it.
	 */
	public boolean onPointerTapped(int x, int y) {
		if (items != null) {
			if (items.length > 1) {
				int action = 0;
				int start = headerHeight;
				int end = screenHeight-super.footerHeight;
				for (int i=0; i<items.length; i++) {					
					ListRow row = items[i];
					if ((row.getTop()<y) && (y<row.getTop()+row.getHeight())) {
						if ((y>start) && (y<end)) {
							if (i != selectedIndex) {
								if (row.isFocusable()) {
									onItemSelected(row);
								}
							} else {
								onFireKey();
							}
							action = 1;
							break;
						}
					}
				}
				if (action != 0) {
					if (selectedIndex != -1) {
						items[selectedIndex].onPointerPressed(x, y);
						app.repaintCanvas();
						return true;
					}
				}
				return false;
			} else if (items.length == 1) {
				if (items[0].onPointerPressed(x, y)) {
					app.repaintCanvas();
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean onKeyUnhandled(int key, int type) {
		// With more than one conversation and the menu closed, left and right (not the digit keys
		// 4 and 6) clear the selection and rebuild the menu.
		if ((menuOpen == false) && (session != null) && (session.getEntries() != null) && (session.getEntries().size() > 1)
				&& (((type == Canvas.LEFT) && (key != Canvas.KEY_NUM4)) || ((type == Canvas.RIGHT) && (key != Canvas.KEY_NUM6)))) {
			selectItem(-1);
			markRead();
			onAfterClose();
			return true;
		}
		// In default mode any key other than up, down or the left/right directions opens the
		// message input, including digits 4 and 6. The method still returns false.
		if ((mode == MODE_DEFAULT) && (type != Canvas.UP) && (type != Canvas.DOWN) && !((type == Canvas.LEFT) && (key != Canvas.KEY_NUM4)) && !((type == Canvas.RIGHT) && (key != Canvas.KEY_NUM6))) {
			openMessageInput();
		}
		return false;
	}
	
	/**
	 * thumbHeight is set back to -1 first. Default mode creates the Overlay when missing, then
	 * adds, sizes and refreshes it. The other two modes build a new SelectionList over nicks; only
	 * invite mode adds a header naming targetJid.
	 */
	public void rebuild() {
		thumbHeight = -1;
		switch (mode) {
		case MODE_DEFAULT:
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getText((short) 16)));
			if (session == null) {
				session = new Overlay(screenWidth, viewHeight, this);
			}
			addItem(session);
			session.setHeight(viewHeight);
			session.refresh();
			markRead();
			onAfterClose();
			break;
		case MODE_INVITE:
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getText((short) 734)));
			nickList = new SelectionList(screenWidth, viewHeight, 4, this, 3, font);
			addItem(nickList);
			nickList.setHeader(AppController.getText((short) 213, targetJid), font);
			nickList.setItems(nicks);
			onAfterClose();
			break;
		case MODE_CHANGE_NICK:
			setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getText((short) 211)));
			nickList = new SelectionList(screenWidth, viewHeight, 4, this, 3, font);
			addItem(nickList);
			nickList.setItems(nicks);
			onAfterClose();
			break;
		}
	}
	
	/**
	 * Re-points the Overlay listener to this instance and clears the selection and labels before
	 * adding the view again; onAfterClose then sets the menu and labels.
	 */
	public void resetChat() {
		Overlay chat = session;
		chat.setListener(this);
		chat.setHeight(viewHeight);
		chat.refresh();
		clearSelectionState();
		setMenuItems(null);
		setLeftLabel(null);
		setRightLabel(null);
		clearRightLabel();
		setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getText((short) 16)));
		addItem(chat);
		resetSelection();
		onAfterClose();
	}
	
	/**
	 * Command 15 uses the bare nickname, 16 and 17 use nickname@domain, and 18 passes both.
	 * Without a selection nothing is sent and the mode stays as it is.
	 */
	private void applyChange() {
		int selection = nickList.getSelectedIndex();
		if (selection != -1) {
			String nickname = nicks[selection].toLowerCase();
			String jid = nickname+"@"+AppController.getDomain();
			switch (lastCommand) {
			case 15:
				AppController.getService().sendRoomAction(targetJid, nickname);
				break;
			case 16:
				AppController.getService().sendMemberAction(targetJid, jid);
				break;
			case 17:
				AppController.getService().grantMembership(targetJid, jid);
				break;
			case 18:
				AppController.getService().sendAdminGrant(targetJid, jid, nickname);
				break;
			}
			mode = MODE_DEFAULT;
			needsRebuild = true;
			reset();
		}
	}
	
	/**
	 * In the two list modes the right key returns to the default view without sending anything.
	 */
	public void onRightSoftKey() {
		switch (mode) {
		case MODE_DEFAULT:
			if (starred) {
				MainController.hideChatScreen();
				app.getMainScreen().setSelectedObject(getCurrentItem());
			}
			app.showChatList(true);
			break;			
		case MODE_INVITE:
		case MODE_CHANGE_NICK:
			mode = MODE_DEFAULT;
			needsRebuild = true;
			reset();
			return;
		default:
			break;
		}
	}
	
	/**
	 * In invite mode the selected nickname gets a list of commands 11, 12 and 14, which onCommand
	 * handles. In nick mode the fire key applies the pending action like the left soft key.
	 */
	public void onFireKey() {
		switch (mode) {
		case MODE_DEFAULT:
			openMessageInput();
			break;
		case MODE_INVITE:
			int selection = nickList.getSelectedIndex();
			if (selection != -1) {
				int index = 0;
				MenuItem[] items = new MenuItem[3];
				items[index++] = new MenuItem(11, AppController.getText((short) 3), null, true, false);
				items[index++] = new MenuItem(12, AppController.getText((short) 220), null, true, false);
				items[index++] = new MenuItem(14, AppController.getText((short) 496), null, true, false);
				pushDialog(MenuItem.createList(items, this, this, nicks[selection]));
			}
			break;		
		case MODE_CHANGE_NICK:
			applyChange();
			break;
		default:
			break;
		}
	}
	
	public int getThumbY() {
		switch (mode) {
		case MODE_DEFAULT:
			int usableHeight = getVisibleHeight();
			int shift = -1;
			// The scrollbar offset is headerHeight + offset*usable/content, because shift is -1.
			// Example: offset 100, usable 200, content 800 gives header+25, and one more pixel
			// because it differs from headerHeight.
			int thumbY = headerHeight - (shift * getScrollOffset() * usableHeight / getContentHeight());
			if (thumbY != headerHeight) {
				thumbY++;
			}
			if (session != null && Overlay.getActivePrompt() != null) {
				thumbY += Overlay.getActivePrompt().getHeight()+1;
			}
			// Clamps the thumb above the footer. With screen 320, footer 30 and thumb 40, a thumbY
			// above 248 is replaced by 320-30-1-40 = 249.
			if ((thumbY + thumbHeight) <= (screenHeight - super.footerHeight - 2))
				return thumbY;
			return screenHeight - super.footerHeight - 1 - thumbHeight;
		default:
			break;
		}
		return super.getThumbY();
	}
	
	/**
	 * The thumb takes usable*usable/content pixels, at least 1: usable 200 and content 800 give
	 * 50. It is 0 when the content fits or is empty, which also keeps the division in getThumbY
	 * from being reached with a zero divisor only if callers check the height first.
	 */
	public int computeThumbHeight() {
		switch (mode) {
		case MODE_DEFAULT:
			int usableHeight = getVisibleHeight();
			if ((getContentHeight() == 0) || (getContentHeight() <= usableHeight)) {
				return 0;
			}
			int thumbHeight = (usableHeight * usableHeight) / getContentHeight();
			if (thumbHeight < 1)
				thumbHeight = 1;
			return thumbHeight;
		default:
			break;
		}
		return super.computeThumbHeight();
	}
	
	/**
	 * In default mode the Overlay is laid out, and updateLayout runs again after the active prompt
	 * is laid out.
	 */
	public void resetItems() {
		switch (mode) {
		case MODE_DEFAULT:
			if (session != null) {
				session.layout();
				session.updateLayout();
				if (Overlay.getActivePrompt() != null) {
					Overlay.getActivePrompt().layout();
					session.updateLayout();
				}
			}
			break;
		default:
			super.resetItems();
			break;
		}
	}
	
	public void onLeftSoftKey() {
		switch (mode) {		
		case MODE_CHANGE_NICK:
			applyChange();
			break;
		default:
			break;
		}
	}
	
	/**
	 * MODE_CHANGE_NICK falls to the superclass; default mode without an Overlay and invite mode
	 * without a list give 0.
	 */
	protected int getScrollOffset() {
		switch (mode) {
		case MODE_DEFAULT:
			if (session != null) {
				return session.getScrollOffset();
			}
			break;
		case MODE_INVITE:
			if (nickList != null) {
				return nickList.getScrollOffset();
			}
			break;
		default:
			return super.getScrollOffset();
			
		}
		return 0;
	}

	protected int getContentHeight() {
		switch (mode) {
		case MODE_DEFAULT:
			if (session != null) {
				return session.getContentHeight();
			}
			break;
		case MODE_INVITE:
			if (nickList != null) {
				return nickList.getContentHeight();
			}
			break;
		default:
			return super.getContentHeight();
		}
		return 0;
	}
	
	/**
	 * The viewHeight minus the active prompt and a 2 pixel spacer: viewHeight 250 with a 30 pixel
	 * prompt gives 218.
	 */
	private int getVisibleHeight() {
		int SPACER = 2;
		int barHeight = 0;
		if (session != null) {
			if (Overlay.getActivePrompt() != null) {
				barHeight = Overlay.getActivePrompt().getHeight();
			}
		}
		return viewHeight-barHeight-SPACER;
	}
	
	public void updateItem(Object reference) {
		if (session != null) {
			session.update(reference);
		}
	}
	
	/**
	 * Null or empty text leaves the Overlay subject unchanged.
	 */
	public void showText(String subject) {
		if ((subject != null) && (subject.length() > 0)) {
			session.setSubject(subject);
		}
	}
	
	public void addMessage(Object reference, String id, String msg) {
		if ((msg != null) && (msg.length()>0)) {
			session.addMessage(reference, id, msg);
		}
	}
	
	/**
	 * type must not be null; an empty type skips the entry.
	 */
	public void addEntry(Object reference, String timeStamp, String type, String text) {
		if (type.length() > 0) {
			session.addEntry(reference, timeStamp, type, text);
		}
	}
	
	/**
	 * Any earlier CHATSTATE line for the contact is cleared, and a new one is added only for state
	 * 12, so every other state just removes the indicator.
	 */
	public void onChatState(Buddy contact, int chatState) {
		session.clearTag(contact, "CHATSTATE");
		if (chatState == 12) {
			session.addMessage(contact, "CHATSTATE", AppController.getText((short) 221, contact.getDisplayName()));
		}
	}
	
	public void onPresence(Buddy contact, Presence p, int type) {
		if ((contact!=null) && containsItem(contact)) {
			switch (type) {
			// Only contacts in the session are handled. Type 2 clears the status line, and type 3 adds
			// one only when the contact is offline (status 5).
			case 2:
				session.clearTag(contact, "STATUS");
				onAfterClose();
				break;
			case 3:
				if (contact.getStatus() == 5) {
					session.addMessage(contact, "STATUS", AppController.getText((short) 222, contact.getDisplayName()));
					onAfterClose();
				}
			}
		}
	}
	
	public void addItem(Object item) {
		// toggle returns the new state. Only Buddy items update starred, which onLeftSoftKey uses to
		// return to the main screen.
		boolean starred = session.toggle(item);
		if (item instanceof Buddy) {
			this.starred = starred;
		}
		// The current entry is marked read and the menu rebuilt for it after the toggle.
		markRead();
		onAfterClose();
	}
	
	/**
	 * The current conversation is read once it is on screen.
	 */
	private void markRead() {
		Object current = session.getCurrent();
		if (current instanceof Buddy) {
			((Buddy) current).unread = false;
		} else if (current instanceof TextItem) {
			((TextItem) current).unread = false;
		} else if (current instanceof ChatRoom) {
			((ChatRoom) current).unread = false;
		}
	}
	
	/**
	 * An incoming chat line (with its delay stamp when it was kept offline) and/or chat state. A
	 * line opens the conversation, unread unless it is the one on screen.
	 */
	public void onChatMessage(Buddy contact, String text, String stamp, int state) {
		if ((text != null) && (text.length() > 0)) {
			session.open(contact);
			// With stamp S the line reads "[S] Name: text".
			String line = contact.getDisplayName() + ": " + text;
			if (stamp != null) {
				line = "[" + stamp + "] " + line;
			}
			session.addMessage(contact, "IN", line);
			// The line is unread when the screen is hidden or another conversation is current; the
			// menu is rebuilt only while the screen is shown.
			if (!isCurrentScreen() || (session.getCurrent() != contact)) {
				contact.unread = true;
			}
			if (isCurrentScreen()) {
				onAfterClose();
			}
		}
		// A chat state is handled even without text, but only for contacts already in the session.
		if ((state != -1) && containsItem(contact)) {
			onChatState(contact, state);
		}
	}
	
	/**
	 * With a null controller nothing is shown, but sendToCurrent is still called with null text.
	 */
	public void onTextChosen(AppController controller) {
		String text = null;
		MainController.setTransferPending(false);
		app.setActiveItem(session.getCurrent());
		if (controller != null) {
			text = controller.selectedText;
			showText(controller.selectedText);
		}
		sendToCurrent(text);
	}
	
	public void sendEmoticon(String code) {
		MainController.setTransferPending(false);
		app.setActiveItem(session.getCurrent());
		if (code != null) {
			showText(code);
		}
		sendToCurrent(code);
	}
	
	/**
	 * Rooms of either kind get sendRoomMessage with their jid; a Buddy gets sendChat with state
	 * 11; any other current entry sends nothing.
	 */
	private void sendToCurrent(String text) {
		Object current = session.getCurrent();
		if (!(current instanceof Buddy)) {
			if (current instanceof ChatRoom) {
				AppController.getService().sendRoomMessage(((ChatRoom) current).jid, text);
			} else if (current instanceof TextItem) {
				AppController.getService().sendRoomMessage(((TextItem) current).jid, text);
			}
		} else {
			AppController.getService().sendChat((Buddy) current, text, 11, true);
		}
	}
	
	/**
	 * A current TextItem is removed before the Overlay is cleared.
	 */
	public void clearMessages() {
		if (session.getEntries() != null) {
			if (session.getCurrent() instanceof TextItem) {
				session.removeCurrent();
			}
			session.clear();
		}
	}
	
	/**
	 * Returns a new vector without TextItem entries, or an empty one when the Overlay has no
	 * entries.
	 */
	public Vector getVisibleItems() {
		Vector messages = new Vector();
		if (session.getEntries() != null) {
			Vector items = session.getEntries();
			Vector dataItems = new Vector(items.size());
			for (int i=0; i<items.size(); i++) {
				Object o = items.elementAt(i);
				if (!(o instanceof TextItem)) {
					dataItems.addElement(o);
				}
			}
			return dataItems;
		} else {
			return messages;
		}
	}
	
	public boolean containsItem(Object item) {
		if (session.getEntries().indexOf(item) != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * The current entry must be a TextItem with a non-null role.
	 */
	private boolean isModerator() {
		TextItem room = (TextItem) session.getCurrent();
		String role = room.role;
		if (role.equals("moderator")) {
			return true;
		}
		return false;
	}
	
	/**
	 * An owner also counts as admin, so owners pass both isAdmin and isOwner.
	 */
	private boolean isAdmin() {
		TextItem room = (TextItem) session.getCurrent();
		String affiliation = room.affiliation;
		if (affiliation.equals("admin") || affiliation.equals("owner")) {
			return true;
		}
		return false;
	}
	
	private boolean isOwner() {
		TextItem room = (TextItem) session.getCurrent();
		String affiliation = room.affiliation;
		if (affiliation.equals("owner")) {
			return true;
		}
		return false;
	}
	
	public Object getCurrentItem() {
		return session.getCurrent();
	}
	
	public Vector getItems() {
		return session.getEntries();
	}
	
	public void reloadItems() {
		session.reload();
	}
	
	/**
	 * needsRebuild starts true so the first display builds the view. labels is static and is
	 * reloaded on every construction.
	 */
	public ChatScreen() {
		AppController.registerListener(this);
		needsRebuild = true;
		labels = AppController.loadLabels(false);
		// The view exists from the start, so a message can open a conversation before the
		// screen is first shown.
		if (session == null) {
			session = new Overlay(screenWidth, viewHeight, this);
		} else {
			session.setListener(this);
		}
	}
	
	/**
	 * A received list switches to nick mode and closes the progress dialog; a null list shows msg
	 * instead and leaves any dialog open.
	 */
	private void showNotice(String msg) {
		if (nicks != null) {
			mode = MODE_CHANGE_NICK;
			needsRebuild = true;
			reset();
			app.closeDialogs();
		} else {
			app.showMessage(msg, false, false);
		}
	}
	
	/**
	 * In default mode the vertical divider starts below the header and any active prompt, plus one
	 * pixel, and ends at the footer.
	 */
	protected void drawDivider(Graphics g, int x) {
		switch (mode) {
		case MODE_DEFAULT:
			int end = screenHeight-super.footerHeight;
			int top = headerHeight;
			if (Overlay.getActivePrompt() != null) {
				top += Overlay.getActivePrompt().getHeight()+1;
			}
			g.drawLine(x, top, x, end);
			break;
		default:
			super.drawDivider(g, x);
		}
	}
	
	public int getMode() {
		return mode;
	}

	/**
	 * Each room event adds a GROUP tagged line with its text; the ChatRoom join and leave variants
	 * also update the member list first.
	 */
	public void onMemberKicked(TextItem groupchat, String member) {
		session.addMessage(groupchat, "GROUP", AppController.getText((short) 169, member));
	}

	public void onMemberBanned(TextItem groupchat, String member) {
		session.addMessage(groupchat, "GROUP", AppController.getText((short) 182, member));
	}

	public void onMemberLeft(TextItem groupchat, String member) {
		session.addMessage(groupchat, "GROUP", AppController.getText((short) 218, member));
	}

	public void onMemberJoined(TextItem groupchat, String member) {
		session.addMessage(groupchat, "GROUP", AppController.getText((short) 215, member));
	}

	public void onMemberRenamed(TextItem groupchat, String member) {
		session.addMessage(groupchat, "GROUP", AppController.getText((short) 186, member));
	}

	public void onMemberJoined(ChatRoom groupchat, Buddy member) {
		session.addMember(groupchat, member);
		session.addMessage(groupchat, "GROUP", AppController.getText((short) 215, member.getDisplayName()));
	}

	public void onMemberLeft(Object groupchat, Buddy member) {
		session.removeMember(groupchat, member);
		session.addMessage(groupchat, "GROUP", AppController.getText((short) 218, member.getDisplayName()));
	}

	public String getDisplayText(Object item) {
		return session.getDisplayText(item);
	}

	public void removeConversation(Object groupchat) {
		session.remove(groupchat);
	}

	public void handleStanza(DataEvent event) {}
	public void paintContent(Graphics g) {}
	public boolean onPointerAt(int x, int y) { return false; }
	public boolean onPointerHeld(int x, int y) { return false; }
}
