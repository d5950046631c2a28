package com.vellelin.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Plays Android's part for the tests and the start command: the screens bind to one instance of
 * each bound service, and every intent the app starts reaches its service, an IntentService
 * through onStartCommand and onHandleIntent as the system would.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/** Robolectric records a bindService intent as started too; these forms only ever bind. */
	private final Intent[] bindOnly = {
			new Intent("com.vellelin.beta.audio.action.START", null, app, AudioService.class),
			new Intent(app, AudioCacheService.class)};

	Host() {
		newLocalBroadcastManager();
		bindable(bindOnly[1]); // before AudioService, which binds it when created
		bindable(bindOnly[0]);
		bindable(new Intent(service(AudioService.class).getPlayAction(), null, app, AudioService.class));
		shadowOf(app).clearStartedServices(); // AudioService's binding, recorded as a start
	}

	/** The one running instance of a bound service. */
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/**
	 * LocalBroadcastManager keeps one static instance: without a new one, the receivers of earlier
	 * tests' screens and services would hear this test's broadcasts.
	 */
	static void newLocalBroadcastManager() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A web server on localhost:8080, the address the app's track arrays name. */
	static MockWebServer serve(Dispatcher dispatcher) throws IOException {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(dispatcher);
		server.start(8080);
		return server;
	}

	/** The screen's playlist rows, laid out as a 480x800 screen shows them. */
	static RecyclerView list(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** Lets bindService with an intent of this form reach the service's binder. */
	@SuppressWarnings("unchecked")
	private void bindable(Intent intent) {
		ComponentName component = intent.getComponent();
		Class<? extends Service> type;
		try {
			type = (Class<? extends Service>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
				service(type).onBind(intent));
	}

	/**
	 * Hands each started intent to its service, and runs the main looper, until nothing is left
	 * to do; returns how many intents were delivered.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	int deliver() {
		int count = 0;
		for (int round = 0; round < 200; round++) {
			idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return count;
			}
			if (intent.filterEquals(bindOnly[0]) || intent.filterEquals(bindOnly[1])) {
				continue;
			}
			count++;
			Class<?> type;
			try {
				type = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
			} else {
				service((Class<Service>) type).onStartCommand(intent, 0, count);
			}
		}
		throw new AssertionError("services kept starting each other");
	}

	/** Runs what is due on the main looper, after background tasks have posted their results. */
	void idle() {
		for (int i = 0; i < 50; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Collects the local broadcasts of these actions that the app sends, as the screens' filters take them. */
	List<Intent> hear(String... actions) {
		List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}
}
