package unnamed;

import java.util.TimerTask;

class PollTask extends TimerTask {
	/**
	 * The screen this task works on.
	 */
	private final RosterView owner;

	/**
	 * Executes a timer task.
	 * 
	 * @see TimerTask
	 */
	public void run() {
		// Resets the scroll offset and cancels scrolling before the repaint, so the text shows
		// from its start.
		RosterView.setTextOffset(0);
		RosterView.cancelTextTimer(owner);
		RosterView.refreshView(owner);
	}

	/**
	 * Creates a new task.
	 * 
	 * @param screen
	 *            the screen this task works on
	 */
	private PollTask(RosterView screen) {
		owner = screen;
	}

	/**
	 * The marker is not used.
	 */
	PollTask(RosterView screen, AccessMarker marker) {
		this(screen);
	}
}
