package unnamed;

public class ProgressTracker extends Thread {
	/**
	 * Owner of this thread.
	 */
	private final Player owner;

	/**
	 * Specifies whether this track has been initialized.
	 */
	private boolean initialized;

	/**
	 * Divisor used to scale the position when in reverse mode.
	 */
	private int total;

	/**
	 * Specifies the rate at which the progress tracker will be stepped.
	 */
	private int stepRate;

	/**
	 * Specifies whether the progress tracker is in reverse mode.
	 */
	private boolean reversed;

	/**
	 * Contains the current position of the progress track.
	 */
	private int position;

	/**
	 * Makes a new progress tracker.
	 */
	public ProgressTracker(Player owner) {
		this.owner = owner;
		initialized = false;
		reversed = false;
		total = 0;
		stepRate = 0;
		position = 0;
	}

	/**
	 * Runs this track.
	 * 
	 * @see Thread#run
	 */
	public void run() {
		while (Player.isActive()) {
			if (!initialized) {
				// This setup runs once, on the first pass. The position is counted in 4096-byte
				// blocks, so 8192 buffered bytes give 2.
				Player.setPosition(owner, (int) (Player.getBufferedBytes(owner) / 4096));
				// The buffer is refilled when it is empty or does not hold a whole number of
				// 4096-byte blocks.
				if (Player.getBufferedLength(owner) == 0 || Player.getBufferedLength(owner) % 4096 != 0) {
					Player.fillBuffer(owner);
				}
				if (Player.getBufferedLength(owner) > Player.getTotalGauge(owner).getGauge().getMaxValue()) {
					reversed = true;
				}

				if (reversed) {
					// The factor 10 keeps one decimal in integer math. For example, length 500 and
					// gauge max 100 give total 50; position 25 then shows 25*10/50 = 5.
					total = (Player.getBufferedLength(owner) * 10) / Player.getBufferGauge(owner).getGauge().getMaxValue();
				} else {
					// A buffered length of 0 here throws ArithmeticException.
					stepRate = (Player.getPlayGauge(owner).getGauge().getMaxValue() * 10) / Player.getBufferedLength(owner);
				}
				initialized = true;
			}

			try {
				synchronized (Player.getLock(owner)) {
					// Each notify on the owner's lock advances the position by one; an interrupt
					// advances it as well.
					Player.getLock(owner).wait();
				}
			} catch (InterruptedException ex) {
			}

			
				position++;
				if (Player.getPositionGauge(owner).getGauge() != null) {
					// When the position reaches the buffered length, the done gauge is finished
					// instead of being set.
					if (position != Player.getBufferedLength(owner)) {
						if (!reversed) {
							int value = (position * stepRate) / 10;
							Player.getTimeGauge(owner).getGauge().setValue(value);
						} else {
							int value = (position * 10) / total;
							Player.getEndGauge(owner).getGauge().setValue(value);
						}
					} else {
						Player.getDoneGauge(owner).getGauge().finish();
					}
				}
			
		}
	}

}
