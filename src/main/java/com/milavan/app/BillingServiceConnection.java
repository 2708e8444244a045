package com.milavan.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import billing.BillingServiceProxy;
import billing.IInAppBillingService;

import java.util.ArrayList;

// Binds the billing service on first use, queues requests that arrive while
// the bind is in flight, and hands the connected service to each of them.
public final class BillingServiceConnection implements ServiceConnection {
	public final Context appContext;
	public final Intent bindIntent;
	public final PluginThreadExecutor executor;
	// Posted 15 seconds after each request that has to wait for a connection.
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable timeoutTask = () -> disconnect();

	public final ArrayList<PendingBind> pendingCallbacks = new ArrayList<>();
	public boolean bound;
	public IInAppBillingService service;

	public BillingServiceConnection(Context context, Intent bindIntent, PluginThreadExecutor executor) {
		appContext = context.getApplicationContext();
		this.bindIntent = bindIntent;
		this.executor = executor;
	}

	/**
	 * When a service is held, the callback gets it at once. Otherwise the request is queued with
	 * its task, and only the first waiting request starts a bind, because bound stays true until
	 * disconnect.
	 */
	public void connect(ServiceCallback callback, Runnable timeoutTask) {
		IInAppBillingService instance;
		boolean shouldBind = false;
		synchronized (this) {
			instance = service;
			if (instance == null) {
				pendingCallbacks.add(new PendingBind(callback, timeoutTask));
				if (!bound) {
					bound = true;
					shouldBind = true;
				}
			}
		}
		if (instance != null) {
			executor.execute(() -> callback.onConnected(instance));
			return;
		}

		// The one timer restarts for every waiting request, so the 15 seconds count from the
		// latest request, not the first.
		handler.removeCallbacks(this.timeoutTask);
		handler.postDelayed(this.timeoutTask, 15000L);

		if (shouldBind) {
			boolean bound = false;
			try {
				bound = appContext.bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
			} catch (SecurityException ignored) {
			}
			// A refused bind or a SecurityException leaves nothing to connect, so disconnect
			// clears bound and runs every queued task.
			if (!bound) disconnect();
		}
	}

	// Unbinds and runs the task of every request still waiting.
	public void disconnect() {
		ArrayList<PendingBind> releaseTimeoutCallbacks;
		synchronized (this) {
			// Repeated calls do nothing until connect binds again, so each queued task runs at
			// most once.
			if (!bound) return;
			bound = false;
			service = null;
			// Copied under the lock and run after it, so the tasks run without holding this
			// object's monitor.
			releaseTimeoutCallbacks = new ArrayList<>(pendingCallbacks);
			pendingCallbacks.clear();
		}
		handler.removeCallbacks(timeoutTask);
		// unbindService throws IllegalArgumentException for a connection it does not know, and
		// that is ignored.
		try {
			appContext.unbindService(this);
		} catch (IllegalArgumentException ignored) {
		}
		for (PendingBind pending : releaseTimeoutCallbacks) pending.task.run();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		IInAppBillingService instance;
		// A null binder leaves the service null, and the queued requests are still flushed with
		// that null value.
		if (binder == null) {
			instance = null;
		} else {
			// Use the local implementation when in-process, otherwise wrap the binder.
			IInterface local = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
			if (local instanceof IInAppBillingService) {
				instance = (IInAppBillingService) local;
			} else {
				BillingServiceProxy proxy = new BillingServiceProxy();
				proxy.remote = binder;
				instance = proxy;
			}
		}
		ArrayList<PendingBind> flush;
		synchronized (this) {
			service = instance;
			flush = new ArrayList<>(pendingCallbacks);
			pendingCallbacks.clear();
		}
		// Every queued request has now been handed on, so the waiting timer is cancelled.
		handler.removeCallbacks(timeoutTask);
		for (PendingBind request : flush) {
			executor.execute(() -> request.callback.onConnected(instance));
		}
	}

	// The service returned no binder; nothing will connect.
	@Override
	public void onNullBinding(ComponentName name) {
		disconnect();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the service is dropped and bound stays true. Later connect calls queue without
		// binding again and wait for a reconnect or a disconnect.
		synchronized (this) {
			service = null;
		}
	}

	// The binding is dead and will not reconnect on its own.
	@Override
	public void onBindingDied(ComponentName name) {
		disconnect();
	}
}
