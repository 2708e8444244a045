package com.milavan.app;

// A request that arrived before the service connected. The callback gets the
// service once it connects; the task runs if the connection is given up.
public final class PendingBind {
	public final ServiceCallback callback;
	public final Runnable task;

	/**
	 * Both values are stored as given; neither is checked for null.
	 */
	public PendingBind(ServiceCallback callback, Runnable task) {
		this.callback = callback;
		this.task = task;
	}
}
