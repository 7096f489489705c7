package unnamed;

class DelayedLoader extends Thread {
	/**
	 * The key (a bare jid) whose avatar is asked for.
	 */
	private volatile String target;

	/**
	 * The number of milliseconds the thread has waited so far
	 */
	private volatile int elapsed;

	/**
	 * Resets this thread's count to zero.
	 */
	public void resetElapsed() {
		elapsed = 0;
	}

	/**
	 * Sets the target.
	 * 
	 * @param target
	 *            the key whose avatar is asked for
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Creates a new thread.
	 */
	DelayedLoader(RosterView screen, AccessMarker marker) {
		// The marker is not used; construction is passed on to the private constructor.
		this(screen);
	}

	/**
	 * Asks for the avatar of the key, with the contact when the account knows
	 * it.
	 * 
	 * @param contactId
	 *            the contact key
	 */
	private void dispatch(String contactId) {
		// check whether the contact is known to the account
		if (MainController.getAccount().findContact(contactId) != null) {
			// The contact is passed on only when findContact knows the key.
			AppController.requestAvatar(contactId, MainController
					.getAccount().getContact(contactId));
			return;
		}

		AppController.requestAvatar(contactId);
	}

	/**
	 * Sleeps in 100 ms steps until elapsed reaches 800, so calling resetElapsed from another
	 * thread restarts the full wait.
	 */
	public void run() {
		// wait until at least 800 ms have passed
		while (elapsed < 800) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
			}
			elapsed += 100;
		}

		// Nothing is asked for if no target was set before the wait ended.
		if (target != null) {
			dispatch(target);
		}
	}

	/**
	 * Constructs a new loader thread.
	 * 
	 * @param screen
	 *            the owning screen (unused)
	 */
	private DelayedLoader(RosterView screen) {
		target = null;
		elapsed = 0;
	}
}
