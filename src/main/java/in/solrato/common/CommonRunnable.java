/*
 * Cancel flag for tasks; it is volatile, so a setCancel from another thread is seen by the running
 * task.
 */
package in.solrato.common;

/**
 * A Runnable that can be told to stop; run() checks isCancel() before doing its work.
 */
public abstract class CommonRunnable implements Runnable {
	private volatile boolean _cancel = false;

	public boolean isCancel() {
		return _cancel;
	}

	public void setCancel(boolean cancel) {
		_cancel = cancel;
	}
}
