/*
 * On each timer tick, advances RosterView's shared text offset and then repaints the owning view.
 */
package unnamed;

import java.util.TimerTask;

class KeepAliveTask extends TimerTask {
	private final RosterView owner;

	public void run() {
		RosterView.nextTextOffset();
		RosterView.repaintView(owner);
	}

	private KeepAliveTask(RosterView owner) {
		this.owner = owner;
	}

	KeepAliveTask(RosterView view, AccessMarker marker) {
		this(view);
	}
}
