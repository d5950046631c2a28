package com.vellelin.beta;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so a client that outlives the
 * service does not keep it alive.
 */
public class LocalBinder<T> extends Binder {

	public final WeakReference<T> service;

	public LocalBinder(T service) {
		this.service = new WeakReference<>(service);
	}
}
