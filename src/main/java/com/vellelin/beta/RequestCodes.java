package com.vellelin.beta;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, fresh on every call so no two pending intents replace each
 * other.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
