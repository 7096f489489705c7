/*
 * Builds outgoing chat-protocol stanzas, mostly through MainController factory methods, and routes
 * them through queueOrSendStanza, which writes to a socket connection (transport 1) or a
 * BoshConnection (transport 2) or holds them in a shared pending queue. dispatchStanza is the
 * inbound path: it branches on the stanza's runtime type (Message, MessageStanza, Presence or
 * anything else) and hands the parsed results to stanzaHandler, chatListener, connectionListener
 * and AppController. Connection state lives in static fields (connected, connecting,
 * sessionActive, authenticated), so every instance shares one session. The constructor must run
 * before any send, because it creates the pending queue and the reconnect timer. connectTask opens
 * the transport; onConnected, onConnectionClosed and onConnectionError then settle the flags, and
 * flushPendingStanzas retries whatever was queued meanwhile.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.model.roster.Buddy;

import java.util.Vector;

public class SessionManager {
	/**
	 * These are static, so the most recently constructed manager's handler and listener serve
	 * every instance; setConnectionListener can also replace the listener.
	 */
	private static MainController stanzaHandler;
	private static ConnectionListener connectionListener;
	private static ContactListener chatListener;
	private static ResultListener incomingListener;

	public static String voiceNamespace = "voice-v1";
	public static String wapNamespace = "nimbuzz-wap";
	public static String windowsNamespace = "nimbuzz-windows";
	public static String midpNamespace = "nimbuzz-midp";
	public static String groupChatNamespace = "groupchat-v1";
	public static String voiceRpNamespace = "voice-rp-v1";
	public static String webNamespace = "nimbuzz-web";
	public static String pcNamespace = "nimbuzz-pc";
	public static String mobileNamespace = "nimbuzz-mobile";
	public static String gpsNamespace = "gps-v1";
	/**
	 * Holds two of the tokens above joined by a single space, not a single namespace.
	 */
	public static String capsNamespace = "nimbuzz-midp groupchat-v1";
	public static String jabberNamespace = "jabber";
	public static String cipherNamespace = "cipher-v1";
	public static String botNamespace = "bot-v1";
	public static String agentNamespace = "agent-v1";

	/**
	 * Shared by all instances and created only in the constructor, so a SessionManager must exist
	 * before anything is queued.
	 */
	private static Vector pendingStanzas;

	private static SocketConnection socketConnection;
	private static BoshConnection boshConnection;
	private static ReconnectTimer reconnectTimer;
	/**
	 * A value of 1 selects the socket path and 2 the HTTP session path. Any other value takes the
	 * HTTP branch in queueOrSendStanza but matches no case in connectTask, disconnect or
	 * requestRefresh.
	 */
	private int transportType = 1;

	
	/**
	 * Uses post-increment, so the caller gets the current value and the counter then advances; the
	 * static block starts it at 1, so the first id handed out is 1.
	 */
	static int nextId() {
		return idCounter++;
	}

	public void sendEncodedMessage(String to, String value) {
		// Most send helpers below follow this shape: a MainController factory builds the stanza
		// and queueOrSendStanza sends or queues it, dropping it silently if the factory returned
		// null.
		DataEvent stanza = MainController.createEncodedMessage(to, value);
		queueOrSendStanza(stanza);
	}
	
	/** A stanza built elsewhere (media: file transfers and the capable-contacts request). */
	public void send(DataEvent stanza) {
		queueOrSendStanza(stanza);
	}

	public void sendRawMessage(String to, String value) {
		DataEvent stanza = MainController.createRawMessage(to, value);
		queueOrSendStanza(stanza);
	}
	public void sendRoomConfig(String to, String value) {
		DataEvent stanza = MainController.createRoomConfig(to, value);
		queueOrSendStanza(stanza);
	}
	
	public void sendInfoMessage(String to, String value) {
		DataEvent stanza = MainController.createInfoMessage(to, value);
		queueOrSendStanza(stanza);
	}
	
	public void sendQueryMessage(String to, String value) {
		DataEvent stanza = MainController.createQueryMessage(to, value);
		queueOrSendStanza(stanza);
	}
	
	public void sendContactsTo(Buddy[] items, Buddy target) {
		DataEvent stanza = MainController.createContactsTo(items, target);
		queueOrSendStanza(stanza);
	}
	
	public void sendContactsByName(Buddy[] items, String name) {
		DataEvent stanza = MainController.createContactsByName(items, name);
		queueOrSendStanza(stanza);
	}

	
	public void sendRosterItem(String to, String value) {
		DataEvent stanza = MainController.createRosterItem(to, value);
		queueOrSendStanza(stanza);
	}

	
	public void sendGroupItem(String to, String value) {
		DataEvent stanza = MainController.createGroupItem(to, value);
		queueOrSendStanza(stanza);
	}
	
	public void sendRoomInvites(String key, String[] items) {
		// The factory receives the items first and the key second, the reverse of this method's
		// parameter order.
		DataEvent stanza = MainController.createRoomInvites(items, key);
		queueOrSendStanza(stanza);
	}
	
	public void sendNamedPresence(String key, String value) {
		DataEvent  stanza=MainController.createNamedPresence(AppController.getUserJid(), value, key);
		queueOrSendStanza( stanza);
	}
	
	public void sendMemberAction(String key, String value) {
		DataEvent stanza=MainController.createMemberAction(key, AppController.getUserJid(), value);
		queueOrSendStanza(stanza);
	}
	
	public void sendRoomAction(String key, String value) {
		DataEvent stanza=MainController.createRoomAction(key, AppController.getUserJid(), value);
		queueOrSendStanza(stanza);
	}
	
	public void sendFlagAction(String flag, boolean value) {
		DataEvent stanza = MainController.createFlagAction(AppController.getUserJid(), flag, value);
		queueOrSendStanza(stanza);
	}
	
	public void sendFlagActionAlt(String flag, boolean value) {
		DataEvent stanza = MainController.createFlagActionAlt(AppController.getUserJid(), flag, value);
		queueOrSendStanza(stanza);
	}
	
	public void sendChatState(ChatState state, int code) {
		queueOrSendStanza(MainController.createChatState(AppController.getUserJid(), state, code));
	}

	
	public void sendBooleanQuery(String key, boolean value) {
		queueOrSendStanza(MainController.createBooleanQuery(AppController.getUserJid(), key, value));
	}

	public void sendPhotoQuery(String extra) {
		String from = AppController.getUserJid();
		// Nothing is sent when avatarHeight is zero or negative, so the request is skipped
		// silently in that case.
		int size = stanzaHandler.avatarHeight();
		if (size > 0) {
			queueOrSendStanza(MainController.createPhotoQuery(from, extra, size));
		}
	}


	public void sendCountedRequest(String to, int count) {
		// This uses the own JID from getOwnJid, while most helpers use getUserJid. A null target
		// becomes the own JID, so the third argument is then true; for example, to == null makes
		// to.equals(from) true. The comparison is case-sensitive.
		String from = AppController.getOwnJid();
		if (to == null) {
			to = from;
		}
		queueOrSendStanza(MainController.createCountedRequest(from, to, to.equals(from), count));
	}

	public void sendChat(Buddy item, String text, int chatState,
			boolean allowRequest) {
		MessageStanza stanza;
		if (item.getRoomName() != null) {
			stanza = new MessageStanza(item.getRoomAddress(), text);
			stanza.setType(2);
			stanza.setFrom(item.getRoomName() + "@conference." + domain + "/"
					+ AppController.getCurrentUser().nickname);
		} else {
			stanza = new MessageStanza(item.getAddress(), text);
			stanza.setType(2);
		}
		// The chat state is attached only when the contact has already shown chat-state support,
		// or when the caller explicitly allows it.
		if (item.chatStatesEnabled || allowRequest) {
			stanza.setChatState(chatState);
		}
		// Empty text goes out only as a chat-state notice, and only to a contact known to support
		// states. For example, text "" with chatStatesEnabled false sends nothing, even if
		// allowRequest set a state.
		if ((text != null && text.length() > 0) || item.chatStatesEnabled) {
			queueOrSendStanza(stanza);
		}
	}
	
	public void sendRosterSet(String to, String id, int index,
			String[] content) {
		queueOrSendStanza(MainController.createRosterSet(to, id, index,content));
	}

	
	public void sendFlaggedRequest(String key, String id, boolean value,
			String payload) {
		// The key must be non-null because it is lowercased before the stanza is built.
		queueOrSendStanza(MainController.createFlaggedRequest(key.toLowerCase(), id, value,
				payload));
	}

	
	public void sendCountedTextRequest(String to, String id, int size, String text) {
		queueOrSendStanza(MainController.createCountedTextRequest(to, AppController.getUserJid(),
				id, size, text));
	}

	
	public void sendSharedRequest(Buddy[] items, String to, String muc,
			String content, String displayName, boolean isPrivate,
			long time) {
		queueOrSendStanza(MainController.createSharedRequest(AppController.getUserJid(), items, to,
				muc, content, displayName, isPrivate, time));
	}

	
	public void sendQuadRequest(String a, String b, String c, String d) {
		queueOrSendStanza(MainController.createQuadRequest(AppController.getUserJid(), a, b, c, d));
	}

	public void sendRoomMessage(String roomName, String body) {
		// A null or empty body is dropped. The room name is lowercased and joined to the
		// conference host. Type 3 is the same code dispatchStanza treats as room traffic when it
		// comes in.
		if (body != null && body.length() > 0) {
			MessageStanza stanza = new MessageStanza(roomName.toLowerCase() + "@conference." + domain,
					body);
			stanza.setType(3);
			queueOrSendStanza(stanza);
		}
	}

	public void sendChatMessage(String to, String body) {
		// Unlike sendRoomMessage, this applies no empty-body check, so a null or empty body is
		// still queued.
		MessageStanza stanza = new MessageStanza(to, body);
		stanza.setType(1);
		queueOrSendStanza(stanza);
	}

	public void sendSizedQuery(String key, String value) {
		// Unlike sendPhotoQuery, this sends even when avatarHeight is zero or negative.
		int size = stanzaHandler.avatarHeight();
		queueOrSendStanza(MainController.createSizedQuery(key, value, AppController.getUserJid(), size));
	}

	public void sendVersionQuery(String target) {
		queueOrSendStanza(MainController.createVersionQuery(target, AppController.getUserJid()));
	}

	public void sendOwnerQuery(String value) {
		queueOrSendStanza(MainController.createOwnerQuery(AppController.getUserJid(), value));
	}

	public void sendOwnerUpdate(String value) {
		queueOrSendStanza(MainController.createOwnerUpdate(AppController.getUserJid(), value));
	}

	public void sendNickQuery(String value) {
		// This is keyed on the current user's nickname rather than on the user JID used by the
		// neighbouring helpers.
		queueOrSendStanza(MainController.createNickQuery(AppController.getCurrentUser().nickname, value));
	}

	public void sendRoomPresence(String roomName) {
		queueOrSendStanza(MainController.createRoomPresence(roomName.toLowerCase(),
				AppController.getCurrentUser().nickname));
	}

	public void sendLookup(String value) {
		queueOrSendStanza(MainController.createLookup(value));
	}

	public void sendFetch(String value) {
		queueOrSendStanza(MainController.createFetch(value));
	}

	public void sendProbe(String value) {
		queueOrSendStanza(MainController.createProbe(value));
	}

	public void sendRemoval(String value) {
		queueOrSendStanza(MainController.createRemoval(value));
	}

	public void sendApproval(String value) {
		queueOrSendStanza(MainController.createApproval(value));
	}

	public void sendDenial(String value) {
		queueOrSendStanza(MainController.createDenial(value));
	}

	public void sendSubscribe(String value) {
		queueOrSendStanza(MainController.createSubscribe(value));
	}

	public void sendUnsubscribe(String value) {
		queueOrSendStanza(MainController.createUnsubscribe(value));
	}

	public void sendBlock(String value) {
		queueOrSendStanza(MainController.createBlock(value));
	}

	public void sendUnblock(String value) {
		queueOrSendStanza(MainController.createUnblock(value));
	}

	public void sendSearch(String value) {
		queueOrSendStanza(MainController.createSearch(value));
	}

	public void sendStatusText(String value) {
		queueOrSendStanza(MainController.createStatusText(value));
	}

	public void sendAvatarQuery(String value) {
		queueOrSendStanza(MainController.createAvatarQuery(value));
	}

	public void sendVcardQuery(String value) {
		queueOrSendStanza(MainController.createVcardQuery(value));
	}

	public void sendVcardUpdate(String value) {
		queueOrSendStanza(MainController.createVcardUpdate(value));
	}

	public void sendActivityQuery(String value) {
		queueOrSendStanza(MainController.createActivityQuery(value));
	}

	public void sendLanguageListQuery(int code) {
		queueOrSendStanza(MainController.createLanguageListQuery(code));
	}

	public void sendProfileUpdate(EntryData entry) {
		queueOrSendStanza(MainController.createProfileUpdate(entry));
	}

	public void sendRegistration(String first, String second, String third) {
		queueOrSendStanza(MainController.createRegistration(first, second, third));
	}

	public void sendRosterItems(String[] keys, String[] values, String[][] rows) {
		queueOrSendStanza(MainController.createRosterItems(keys, values, rows));
	}

	public void sendSmsInvite(String[] recipients, String key, String value) {
		queueOrSendStanza(MainController.createSmsInvite(key, recipients, value));
	}

	public void sendOwnerProbe() {
		queueOrSendStanza(MainController.createOwnerProbe(AppController.getUserJid()));
	}

	public void sendOwnerFetch() {
		queueOrSendStanza(MainController.createOwnerFetch(AppController.getUserJid()));
	}

	public void sendResourceBind() {
		// resourceName is computed once per class load, so every bind in this process uses the
		// same resource.
		queueOrSendStanza(MainController.createResourceBind(resourceName));
	}

	public void sendRosterRequest() {
		queueOrSendStanza(MainController.createRosterRequest());
	}

	public void sendSettingsRequest() {
		queueOrSendStanza(MainController.createSettingsRequest());
	}

	public void sendSessionRequest() {
		queueOrSendStanza(MainController.createSessionRequest());
	}

	public void sendGroupsRequest() {
		queueOrSendStanza(MainController.createGroupsRequest());
	}

	public void sendPresenceAnnouncement() {
		queueOrSendStanza(MainController.createPresenceAnnouncement());
	}

	public void sendCapabilitiesRequest() {
		queueOrSendStanza(MainController.createCapabilitiesRequest());
	}

	public void requestOccupants(String room) {
		// The five list requests share one factory and differ only in the list name passed as the
		// second argument.
		queueOrSendStanza(MainController.createListRequest(room, "occupants"));
	}

	public void requestKickList(String room) {
		queueOrSendStanza(MainController.createListRequest(room, "kick"));
	}

	public void requestBanList(String room) {
		queueOrSendStanza(MainController.createListRequest(room, "ban"));
	}

	public void requestMemberList(String room) {
		queueOrSendStanza(MainController.createListRequest(room, "member"));
	}

	public void requestAdminList(String room) {
		queueOrSendStanza(MainController.createListRequest(room, "admin"));
	}

	public void grantMembership(String room, String jid) {
		queueOrSendStanza(MainController.createMembership(room, jid));
	}

	public void sendOfflineRequest() {
		queueOrSendStanza(MainController.createOfflineRequest());
	}

	public void sendLogout() {
		queueOrSendStanza(MainController.createLogout());
	}

	/**
	 * Each type branch catches its own OutOfMemoryError and Exception, so a malformed stanza is
	 * logged and skipped. Only failures outside those inner blocks reach the outer catch, which
	 * reports a disconnect; examples are getQueryType, the casts and IdleTimer.touchReceived.
	 */
	public void dispatchStanza(DataEvent stanza) {
		try {
			if (stanza instanceof Message) {
				Message msg = (Message) stanza;
				int messageType = msg.getQueryType();
				try {
					// Extension queries go to stanzaHandler first. The switch runs only when the
					// message is not an extension query or the handler returns false, so returning
					// false means the generic handling should apply.
					if (!MainController.isExtensionQuery(msg)
							|| !stanzaHandler.handleExtensionQuery(msg, messageType)) {
						// Query types other than 1 to 4 match no case and are ignored.
						switch (messageType) {
						case 1:
							// Only ping and version requests get an answer; any other type-1 query
							// is dropped.
							if (MainController.isPingRequest(msg)) {
								DataEvent response = MainController.createPingReply(
										msg.getFrom(), msg.getId());
								queueOrSendStanza(response);
							} else if (MainController.isVersionRequest(msg)) {
								String to = msg.getFrom();
								String id = msg.getId();
								String version = Nimbuzz.getVersion();
								// A missing or empty version string is reported as 0.0.0, so the
								// reply always carries a value.
								if (version == null || version.length() == 0) {
									version = "0.0.0";
								}
								DataEvent response = MainController
										.createVersionReply(to, id, version);
								queueOrSendStanza(response);
							}
							break;
						case 2:
							if (MainController.isRosterResult(msg)) {
								// A roster result without a payload is ignored rather than
								// reported as an empty contact list.
								if (msg.hasPayload()) {
									Buddy[] items = MainController.parseRoster(msg);
									if (connectionListener != null) {
										connectionListener.onContactsReceived(items);
									}
								}
							} else if (MainController.isRosterPush(msg)) {
								String from = msg.getFrom();
								Vector contacts = MainController
										.parseRosterPush(msg);

								if (contacts != null) {
									// A roster push passes no originating Buddy. Contacts it
									// offers from a sender that is not a service host therefore
									// reach no one (see processContacts).
									processContacts(null, from, contacts);
								}
							} else {
								if (chatListener != null) {
									chatListener.handleQuery(msg, messageType);
								}
							}
							break;
						case 3:
							// Type 3 needs both an id and a payload before it is routed; type 4
							// below is routed without that check.
							if (msg.hasId() && msg.hasPayload()) {
								if (!MainController.isSessionQuery(msg)) {
									if (chatListener != null) {
										chatListener
												.handleQuery(msg, messageType);
									}
								} else {
									stanzaHandler.handleSessionQuery(msg, messageType);
								}
							}

							break;
						case 4:
							if (!MainController.isSessionQuery(msg)) {
								if (chatListener != null) {
									chatListener.handleQuery(msg, messageType);
								}
							} else {
								stanzaHandler.handleSessionQuery(msg, messageType);
							}
							break;
						}
					}
				} catch (OutOfMemoryError e) {
					MainController.handleOutOfMemory();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (stanza instanceof MessageStanza) {
				MessageStanza msg = (MessageStanza) stanza;
				try {
					String messageText = msg.getBody();
					String fromJid = msg.getFrom();
					// A delay stamp marks stored or offline delivery and is reformatted as date, a
					// space, then time. A live message keeps a null stamp.
					String stamp = msg.getDelayStamp();
					if (stamp != null) {
						stamp = RosterView.formatDateFromStamp(stamp) + " " + RosterView.formatTimeFromStamp(stamp);
					}
					int messageType = msg.getType();
					Buddy contact = null;

					boolean isRoomMessage = false;
					if (messageType == 3) {
						int slash = fromJid.indexOf("/");
						if (slash != -1) {
							String username = fromJid
									.substring(slash + 1);
							String jid = username + "@" + domain;
							contact = AppController
									.findContact(jid);
							if (contact == null) {
								contact = new Buddy(jid,
										username, null, null, 0, null);
							}
						} else {
							isRoomMessage = true;
						}
					} else {
						// An unknown sender on a conference address is created once and registered
						// through addRoomContact, so later messages find it. Any other unknown
						// sender gets a fresh throwaway Buddy on each message.
						contact = AppController.findContact(fromJid);
						if (contact == null) {
							if (fromJid.toLowerCase().indexOf(
									"@conference") != -1) {
								contact = AppController
										.findRoomContact(fromJid);
								if (contact == null) {
									contact = new Buddy(
											fromJid, null, null, null, 0,
											null, false);
									AppController
											.addRoomContact(contact);
								}
							} else {
								contact = new Buddy(fromJid, null,
										null, null, 0, null);

							}
						}
					}

					// These checks run in a fixed order before the type switch: nickname update,
					// roster items, invitation, system notice, service notice, then ignored. A
					// message that matches any of them never reaches the switch.
					if (MainController.isNicknameUpdate(msg)) {
						if (contact != null) {
							String rosterName = MainController
									.getNickname(msg);

							if (rosterName != null) {
								contact.setRosterName(rosterName);
								AppController.updateContact(contact);
								stanzaHandler.getMainScreen().updateContact(
										contact);
							}
						}
					} else if (MainController.hasRosterItems(msg)) {
						Vector attributes = MainController.getRosterItems(msg);
						if (attributes != null) {
							processContacts(contact, fromJid,
									attributes);
						}
					} else if (MainController.isInvitation(msg)) {
						// An invitation is acted on only when the inviter is already a contact. It
						// is answered at once with a flagged request for the room JID and the own
						// nickname. The room is named after the inviter's local part, so bob@host
						// gives "bob". An inviter without "@" makes substring throw, and the catch
						// below logs it.
						String inviter = MainController.getInviter(msg);

						Buddy actualInviter = AppController
								.findContact(inviter);
						if (actualInviter != null) {
							String conferenceJid = MainController
									.getRoomJid(msg);
							sendFlaggedRequest(conferenceJid, AppController.getCurrentUser().nickname,
									true, null);
							String name = inviter.substring(0,
									inviter.indexOf("@"));
							ChatRoom room = new ChatRoom(name);
							room.jid = conferenceJid;
							room.inviter = inviter;
							stanzaHandler.onRoomInvitation(room,
									actualInviter);
						}
					} else if (MainController.isSystemNotice(msg)) {
						stanzaHandler.handleSystemNotice(msg);
					} else if (MainController.isServiceNotice(msg)) {
						stanzaHandler.handleServiceNotice(msg);
					} else if (MainController.isIgnored(msg)) {
						// pass
					} else {
						switch (messageType) {
						// The resource is refreshed from the full JID. chatStatesEnabled records
						// whether this message carried a state, where -1 means none. The
						// notification and alert fire only for non-empty text, so a bare state
						// change raises no alert.
						case 2:
							if (contact != null) {
								String resource = Buddy
										.extractResource(fromJid);
								if (resource != null) {
									contact.setResource(resource);
								}
								int chatState = msg.getChatState();
								contact.chatStatesEnabled = chatState != -1;
								stanzaHandler.onChatMessage(contact,
										messageText, stamp, chatState);

								if (messageText != null
										&& messageText.length() > 0) {
									incomingListener.notifyIncoming(2);
									stanzaHandler.alert(2);
								}
							}
							break;

						case 1:
							// A message carrying a chat state only updates the view and is not
							// stored. Non-empty text without a state is stored with id 0 under the
							// contact's display name. The alert fires only when an
							// incomingListener is set.
							if (contact != null) {
								int chatState = msg.getChatState();
								if (chatState != -1) {
									contact.chatStatesEnabled = chatState != -1;

									stanzaHandler.onChatMessage(contact, null,
											null, chatState);
								} else {
									if (messageText != null
											&& messageText.length() > 0) {
										AppController source = new AppController(
												0, contact.jid,
												contact.getDisplayName(), stamp,
												false);
										AppController.storeMessage(1, source,
												messageText);
										if (incomingListener != null) {
											incomingListener.notifyIncoming(1);
											stanzaHandler.alert(3);
										}
									}
								}
							}
							break;

						case 5:
							// Null or empty error and info texts are ignored. Informational ones
							// are shown as info. Errors are shown except the exact combination of
							// code 406, error type 3 and condition 5, which is dropped silently.
							if (messageText == null) {
								break;
							}
							if (messageText.compareTo("") == 0) {
								break;
							}
							if (!MainController.isInformational(msg)) {
								if (msg.getErrorCode() == 406
										&& MainController.getErrorType(msg) == 3
										&& MainController
												.getErrorCondition(msg) == 5) {
									break;
								}
								stanzaHandler.showError(messageText,
										true, true);
							} else {
								stanzaHandler
										.showInfo(messageText);
							}
							break;
						case 3:
							// The room is found by the JID taken from the message, and nothing
							// happens if the registry is absent or has no match. A sender whose
							// JID is a case-insensitive prefix of the own user JID is skipped, so
							// the user's own echoed messages are not shown. For example, own
							// alice@host/res starts with alice@host.
							String fullJid = MainController
									.getRoomJid(msg);

							Object room = null;
							if (stanzaHandler.getRoomRegistry() != null) {
								room = stanzaHandler
										.getRoomRegistry()
										.findByName(fullJid);
							}
							if (room != null) {
								if (!isRoomMessage) {
									if (contact != null) {
										if (!AppController.getUserJid()
												.toLowerCase()
												.startsWith(
														contact.jid
																.toLowerCase())) {
											stanzaHandler.onRoomMessage(room,
													contact,
													messageText, stamp);

											if (messageText != null
													&& messageText
															.length() > 0) {
												incomingListener
														.notifyIncoming(3);
												stanzaHandler.alert(2);
											}
										}
									}
								} else {
									stanzaHandler.onRoomNotice(room,
											messageText);
								}
							}

							break;
						}
					}
				} catch (OutOfMemoryError e) {
					MainController.handleOutOfMemory();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (stanza instanceof Presence) {
				Presence presence = (Presence) stanza;
				try {
					// Presence is passed straight to AppController together with its type code;
					// nothing here filters it.
					AppController.handlePresence(presence, presence.getTypeCode());
				} catch (OutOfMemoryError e) {
					MainController.handleOutOfMemory();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					if (MainController.isStreamFeatures(stanza)) {
						// DIGEST-MD5 is chosen at most once, from a case-insensitive match against
						// the offered mechanisms, and the loop stops at the first hit.
						if (!AppController.isDigestSelected()) {
							String[] mechs = MainController
									.getMechanisms(stanza);

							if (mechs != null) {
								int i = 0;
								while (i < mechs.length) {
									if (mechs[i].toUpperCase().equals(
											"DIGEST-MD5")) {
										AppController.selectDigest();
										break;
									}
									i++;
								}
							}
						}

						// Stream features count as a connection when a session is already active,
						// when the transport is not 2, or after authentication. Otherwise, on
						// transport 2 the connection is signalled by the auth-success branch
						// below.
						if (sessionActive || transportType != 2
								|| authenticated) {
							onConnected();
						}
					} else if (!sessionActive
							&& MainController.isAuthSuccess(stanza)) {
						authenticated = true;
						onConnected();
					} else {
						// Every other stanza is forwarded unchanged to chatListener, if one is
						// set.
						if (chatListener != null) {
							chatListener.handleStanza(stanza);
						}
					}
				} catch (OutOfMemoryError e) {
					MainController.handleOutOfMemory();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Only the socket transport records inbound activity for the idle timer.
			if (transportType == 1) {
				IdleTimer.touchReceived();
			}
		} catch (Exception ex) {
			if (connectionListener != null) {
				connectionListener.onDisconnected(false);
			}
		}

	}

	private void processContacts(Buddy item, String from,
			Vector contacts) {
		// Only the first non-null list among added, updated and removed is acted on, in that
		// order; the other kinds in the same batch are ignored.
		Buddy[] added = MainController.filterItems(contacts, "add");
		Buddy[] updated = MainController.filterItems(contacts, "modify");
		Buddy[] removed = MainController.filterItems(contacts, "delete");
		if (added != null) {
			// A sender with no "@" whose name ends in "." + domain is treated as a service host,
			// and its additions are accepted automatically. Each contact not already known gets a
			// roster set plus a basic request of type 5 with value "0".
			if (from.indexOf("@") == -1
					&& from.endsWith("." + domain)) {
				int max = added.length;
				for (int i = 0; i < max; i++) {
					Buddy contact = added[i];
					Buddy existing = AppController
							.findContact(contact.jid);
					if (existing == null) {
						sendRosterSet(contact.jid,
								contact.getName(), 0, (String[]) null);
						sendBasicRequest(5,
								contact.jid, "0", 0);
					}
				}
			} else {
				// Additions from any other sender are only offered to the user, with code 6, and
				// only when the sending Buddy is known. Roster pushes pass null and are therefore
				// skipped here.
				if (item != null) {
					stanzaHandler.onContactsOffered(6, item,
							added);
				}
			}
		} else if (updated != null) {
			// Each modified contact is written back with its groups and then re-requested with the
			// same basic request used for additions.
			int max = updated.length;
			for (int i = 0; i < max; i++) {
				Buddy contact = updated[i];
				sendRosterSet(contact.jid,
						contact.getName(), 0, contact.groups);
				sendBasicRequest(5, contact.jid, "0", 0);
			}
		} else if (removed != null) {
			int max = removed.length;
			for (int i = 0; i < max; i++) {
				// Removals are sent with index 4 and no name or groups.
				Buddy removedContact = removed[i];
				sendRosterSet(removedContact.jid,
						(String) null, 4, (String[]) null);
			}
		}
	}

	/**
	 * This is static and receives the manager explicitly. It clears authenticated on every
	 * attempt. When already connected it only reports onConnected and does not reconnect.
	 */
	static void connectTask(SessionManager sm) {
		authenticated = false;
		if (connected == false) {
			connecting = true;
			try {
				// Any earlier socket is closed and released first, so the socket case below always
				// builds a new connection.
				if (socketConnection != null) {
					socketConnection.close();
					socketConnection = null;
				}

				String host = serverHost;
				switch (sm.transportType) {
				case 1:
					// The socket case returns as soon as the connection thread starts. connecting
					// stays true until onConnected, onConnectionClosed or onConnectionError
					// settles it, and an IOException goes through onConnectionError.
					try {
						if (socketConnection != null) {
							socketConnection.restartStream();
						} else {
							AppController address = new AppController(
									host, serverPort, "");
							socketConnection = new SocketConnection(address, sm);
							socketConnection.start();
						}
						return;
					} catch (java.io.IOException e) {
						sm.onConnectionError(e);
						return;
					}
				case 2:
					// The HTTP session is made: the server is reached. Its first
					// features are not waited for (see dispatchStanza); what the
					// listener sends now goes out with the first poll.
					BoshConnection link = BoshConnection
							.open(domain, boshUrl, sm);
					boshConnection = link;
					sm.onConnected();
					link.poll();
				}
				return;
			} catch (SecurityException e) {
				stanzaHandler.showDialog(33, null, null, AppController
						.getText((short) 0x17f), stanzaHandler);
			} catch (OutOfMemoryError e) {
				MainController.handleOutOfMemory();
				return;
			} catch (Throwable e) {
				connecting = false;
				if (connectionListener != null) {
					connectionListener.onConnectionFailed();
				}
				return;
			}
		} else {
			if (connectionListener != null) {
				connectionListener.onConnected();
			}
			return;
		}

	}

	public void disconnect() {
		// All connection flags are cleared but authenticated is not; it is reset by the next
		// connectTask. Queued stanzas are kept for a later flush.
		IdleTimer.stop();
		connecting = false;
		sessionActive = false;
		MainController.shutdownRequested = false;
		connected = false;
		switch (transportType) {
		case 1:
			if (socketConnection != null) {
				// The session is detached before shutdown, so the transport no longer holds this
				// manager while it shuts down.
				socketConnection.setSession((SessionManager) null);
				socketConnection.shutdown();
			}
			break;
		case 2:
			if (boshConnection != null) {
				boshConnection.setSession((SessionManager) null);
				boshConnection.shutdown();
			}
			break;
		}
	}

	public void requestRefresh() {
		// The socket transport refreshes by queueing a keep-alive stanza, while the HTTP transport
		// polls. The HTTP case needs boshConnection to be set already.
		switch (transportType) {
		case 1:
			queueOrSendStanza(MainController.createKeepAlive());
			break;
		case 2:
			boshConnection.poll();
			break;
		}
	}

	public void sendVersionInfo() {
		String version = Nimbuzz.getVersion();
		// This uses the same 0.0.0 fallback as the version reply in dispatchStanza.
		if (version == null || version.length() == 0) {
			version = "0.0.0";
		}
		queueOrSendStanza(MainController.createClientInfo(version, "Beta", Nimbuzz
				.getPlatformName(), Nimbuzz.getDeviceName()));
	}

	

	public void flushPendingStanzas() {
		try {
			synchronized (pendingStanzas) {
				// Each stanza is tried once; one that cannot go yet is queued again at the end.
				for (int n = pendingStanzas.size(); n > 0; n--) {
					DataEvent stanza = (DataEvent) pendingStanzas
							.elementAt(0);
					pendingStanzas.removeElementAt(0);
					queueOrSendStanza(stanza);
				}
			}
		} catch (Exception ex) {
		}
	}

	// Sends directly over the socket, or queues the stanza until a transport is available.
	private void queueOrSendStanza(DataEvent stanza) {
		if (stanza != null) {
			// On the HTTP transport before authentication, only auth stanzas go out. MessageStanza
			// instances wait in the queue, and any other stanza is dropped.
			if (transportType != 1) {
				if (authenticated || MainController.isAuthStanza(stanza)) {
					boshConnection.send(stanza);
					return;
				}
				if (stanza instanceof MessageStanza) {
					pendingStanzas.addElement(stanza);
				}
			} else if (socketConnection == null) {
				pendingStanzas.addElement(stanza);
				connected = false;
				if (connectionListener != null) {
					connectionListener.onDisconnected(false);
				}
			} else {
				try {
					// touchSent runs only after a successful send. A send failure queues the
					// stanza and reports a disconnect.
					socketConnection.send(stanza);
					IdleTimer.touchSent();
				} catch (Exception e) {
					pendingStanzas.addElement(stanza);
					connected = false;
					if (connectionListener != null) {
						connectionListener.onDisconnected(false);
					}
				}
			}
		}
	}

	public void onConnectionClosed(Exception e) {
		// A close during a connection attempt is retried instead of reported.
		if (connecting) {
			retryConnection();
			return;
		}
		// The connected guard makes a close report only once. An active session reports true;
		// otherwise true means the close came without an exception.
		if (connectionListener != null && connected) {
			connected = false;
			connecting = false;
			if (sessionActive) {
				connectionListener.onDisconnected(true);
				return;
			}
			connectionListener.onDisconnected(e == null);
		}
	}

	public void onConnectionError(Exception e) {
		connecting = false;
		if (connectionListener != null) {
			connectionListener.onConnectionFailed();
		}
	}

	public void onConnectionProgress(int step) {
		if (connectionListener != null) {
			connectionListener.onProgress(step);
		}
	}

	public void retryConnection() {
		// This does nothing while connected. It clears connecting before scheduling the reconnect
		// timer.
		if (!connected) {
			connecting = false;
			reconnectTimer.schedule();
		}
	}

	public void sendHandlersBatch(String[] receipients, String body) {
		// Each recipient gets a separate type-1 message with the same body, and the array must not
		// be null.
		for (int i = 0; i < receipients.length; i++) {
			sendChatMessage(receipients[i], body);
		}
	}

	public void startConnection() {
		// This forces the socket transport before the background thread starts, overriding any
		// earlier setTransport.
		transportType = 1;
		connecting = false;
		Thread connectThread = new Thread(new ListRow(this, null));
		connectThread.start();
	}

	private void onConnected() {
		connecting = false;
		connected = true;
		// connectionListener must be set here, because unlike the other callbacks this one does
		// not check it for null.
		connectionListener.onConnected();
	}

	public void keepAliveCheck() {
		reconnectTimer.check();
	}

	static int setTransportType(SessionManager sm, int value) {
		sm.transportType = value;
		return value;
	}

	public void setTransport(int transport) {
		transportType = transport;
	}

	

	/**
	 * This replaces the shared handler and listener and creates a fresh timer and an empty queue.
	 * Constructing another manager therefore discards stanzas queued through the earlier one.
	 */
	public SessionManager(MainController sh, ConnectionListener cl) {
		stanzaHandler = sh;
		connectionListener = cl;
		reconnectTimer = new ReconnectTimer(this, null);
		pendingStanzas = new Vector();
	}

	public void sendAdminGrant(String conferenceName,
			String conferenceJid, String key) {
		queueOrSendStanza(MainController.createAdminGrant(conferenceName,
				conferenceJid, key));
	}


	public void sendFullRequest(String key, String id, String recipient,
			String size) {
		// This forwards with query type 2, item type 2 and the fixed display name "65535".
		sendItemRequest(2, key, id, 2, recipient, size, "65535");
	}

	


	public static void resetIfOnline() {
		// The session is taken from AppController rather than from an instance, and only the
		// socket transport restarts the idle timer.
		if (AppController.getSession().transportType == 1) {
			IdleTimer.restart();
		}
	}

	public void sendRangeRequest(int[] sortValues) {
		// sortValues must hold at least two entries. Any exception, such as a short array, is
		// swallowed and nothing is sent.
		try {
			queueOrSendStanza(MainController.createRangeRequest(domain,
					sortValues[0], sortValues[1],
					stanzaHandler.getSortKey(),
					stanzaHandler.getSortOrder()));
		} catch (Exception ex) {
		}
	}

	public void sendItemRequest(int queryType, String key, String value, int typeValue,
			String itemKey, String itemValue, String displayName) {
		queueOrSendStanza(MainController.createItemRequest(queryType, key, value, typeValue,
				itemKey, itemValue, displayName));
	}
	
	public void sendPartialItemRequest(int queryType, String key, String value, int typeValue,
			String itemKey, String itemValue) {
		// The display name is passed as null; sendBasicRequest below also passes null for the item
		// key and value.
		sendItemRequest(queryType, key, value, typeValue, itemKey, itemValue,
				null);

	}
	
	public void sendBasicRequest(int queryType, String key, String value, int typeValue) {
		sendItemRequest(queryType, key, value, typeValue, null, null, null);

	}

	public void sendRoomSearch(String key, int seconds, int status, boolean isPending) {
		queueOrSendStanza(MainController.createRoomSearch(key, seconds, status,
				isPending));
	}

	public void setIncomingListener(ResultListener listener) {
		incomingListener = listener;
	}

	public void setChatListener(ContactListener listener) {
		chatListener = listener;
	}

	public int getTransportType() {
		return transportType;
	}

	static int getStateOf(SessionManager sm) {
		return sm.transportType;
	}

	static int setIdCounter(int value) {
		idCounter = value;
		return value;
	}

	static boolean setConnecting(boolean value) {
		connecting = value;
		return value;
	}

	static boolean setConnected(boolean value) {
		connected = value;
		return value;
	}

	static ConnectionListener setConnectionListener(ConnectionListener cl) {
		connectionListener = cl;
		return cl;
	}

	/**
	 * These are shared by every instance. They are written by the connection callbacks, by
	 * disconnect and by the static setters.
	 */
	private static boolean connected;
	private static int idCounter;
	private static boolean connecting;

	// Settings (system properties messenger.host, messenger.port, messenger.bosh); the test sets
	// host and port directly.
	static String serverHost;
	/**
	 * This stays 5222 when the property is not a number; for example, "abc" throws
	 * NumberFormatException and the default is kept.
	 */
	static int serverPort;
	private static String boshUrl;
	/**
	 * This domain is appended to conference addresses, sender JIDs built from room nicks, and the
	 * service-host check in processContacts.
	 */
	private static String domain = "messenger.example";

	public String getDomain() {
		return domain;
	}

	
	static {
		// Each setting falls back to its default when the system property is missing or empty.
		serverHost = setting("messenger.host", "o.messenger.example");
		serverPort = 5222;
		try {
			serverPort = Integer.parseInt(setting("messenger.port", "5222"));
		} catch (NumberFormatException e) {
		}
		boshUrl = setting("messenger.bosh", "http://bosh.messenger.example:80/http-bind/");
		connecting = false;
		sessionActive = false;
		authenticated = false;
		reconnectTimer = null;
		idCounter = 1;
	}

	private static String setting(String key, String fallback) {
		String value = System.getProperty(key);
		// An empty property value counts as absent, so it yields the fallback just as null does.
		return value == null || value.length() == 0 ? fallback : value;
	}

	public boolean isConnected() {
		return connected;
	}

	static boolean isConnectedStatic() {
		return connected;
	}

	/**
	 * This is public and mutable. Here it is only read, and it is cleared by disconnect.
	 */
	public static boolean sessionActive;

	/**
	 * This is set by auth success in dispatchStanza and reset by connectTask. It gates direct
	 * sending on the HTTP transport.
	 */
	private static boolean authenticated;

	// getters and setters

	static boolean isConnecting() {
		return connecting;
	}

	static int currentId() {
		return idCounter;
	}

	static SocketConnection currentSocket() {
		return socketConnection;
	}

	static BoshConnection currentBosh() {
		return boshConnection;
	}

	static ConnectionListener currentListener() {
		return connectionListener;
	}

	static MainController currentHandler() {
		return stanzaHandler;
	}

	/**
	 * The suffix comes from RosterView.randomInt with 10000 and the current time. It is fixed for
	 * the class's lifetime and is used by sendResourceBind.
	 */
	public final static String resourceName = "Nimbuzz_MIDP"
			+ RosterView.randomInt(10000, System.currentTimeMillis());
}
