package com.pridebex.stubs;

import android.content.Context;
import android.os.Handler;

import com.pridebex.phoneandroid.PhoneAndroidService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Plain stand-in for the native engine (the JNI library phone_android-jni, which is not in this
 * repository): a Robolectric shadow of PhoneAndroidService's native methods and static initializer.
 * It records every call the Java side makes to the engine (events with a copy of their params),
 * prints each, answers the loop request (event 21) with forms_looped_ok, and plays forms_* calls
 * written as text lines, "method arg arg ..." (strings in double quotes, null for none), on the main
 * thread through the Handler that setThis receives, the way the engine reaches the Java side. At
 * start it plays its start-up description, engine-startup.txt beside it. It makes no decision of
 * the engine's beyond that.
 * As the service's shadow it extends ShadowService, so that the Service methods the service calls
 * (startForeground, stopSelf, onDestroy) keep Robolectric's part.
 */
@Implements(PhoneAndroidService.class)
public class EngineStandIn extends ShadowService {

	/** Each recorded call: { name, args... }; events are { "event", msg, params-copy }. */
	public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

	private static final Queue<String> pending = new ConcurrentLinkedQueue<String>();
	private static PhoneAndroidService service;
	private static Handler handler;
	private static Runnable asyncSignal;

	@Implementation
	public static void setThis(PhoneAndroidService p_this, Context context, byte[] dyn_open_sles, Handler message_handler, Runnable async_signal_runnable, String tunes) {
		record("setThis", tunes);
		service = p_this;
		handler = message_handler;
		asyncSignal = async_signal_runnable;
		pending.clear();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(EngineStandIn.class.getResourceAsStream("engine-startup.txt"), StandardCharsets.UTF_8))) {
			List<String> lines = new ArrayList<String>();
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				lines.add(line);
			play(lines.toArray(new String[0]));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Implementation
	public static void connectivity(boolean up) {
		record("connectivity", up);
	}

	@Implementation
	public static void enqueueEvent(int msg, Object[] params) {
		record("event", msg, params == null ? null : params.clone());
		if (msg == 21)
			play("forms_looped_ok " + service.forms.obj_id);
	}

	@Implementation
	public static void dequeueAsync() {
		for (String line = pending.poll(); line != null; line = pending.poll())
			call(line);
	}

	@Implementation
	public static void wifiInfoChange(String wifi_ssid, String wifi_supplicant_state, int wifi_signal, int wifi_ipaddr) {
		record("wifiInfoChange", wifi_ssid, wifi_supplicant_state, wifi_signal, wifi_ipaddr);
	}

	@Implementation
	public static void dialNormalizedNumber(String number) {
		record("dialNormalizedNumber", number);
	}

	@Implementation
	public static byte[] getDynOpenSLES() {
		return null;
	}

	@Implementation
	public static void doShutdown() {
		record("doShutdown");
	}

	/**
	 * Queues forms_* call lines for the main thread and signals the service, as the engine does.
	 */
	public static void play(String... lines) {
		for (String line : lines)
			if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
				pending.add(line.trim());
		handler.post(asyncSignal);
	}

	/** The params of each recorded event msg, oldest first. */
	public static List<Object[]> events(int msg) {
		List<Object[]> result = new ArrayList<Object[]>();
		synchronized (calls) {
			for (Object[] c : calls)
				if (c[0].equals("event") && c[1].equals(msg))
					result.add((Object[])c[2]);
		}
		return result;
	}

	/** The params of the newest recorded event msg. */
	public static Object[] last(int msg) {
		List<Object[]> events = events(msg);
		return events.get(events.size() - 1);
	}

	/** The newest recorded call of that name, or null. */
	public static Object[] lastCall(String name) {
		Object[] last = null;
		synchronized (calls) {
			for (Object[] c : calls)
				if (c[0].equals(name))
					last = c;
		}
		return last;
	}

	private static void record(Object... call) {
		calls.add(call);
		System.out.println("engine: " + Arrays.deepToString(call));
	}

	private static void call(String line) {
		List<String> tokens = tokenize(line);
		for (Method m : PhoneAndroidService.class.getMethods()) {
			if (m.getName().equals(tokens.get(0)) && m.getParameterTypes().length == tokens.size() - 1) {
				Object[] args = new Object[tokens.size() - 1];
				for (int i = 0; i < args.length; i++)
					args[i] = convert(m.getParameterTypes()[i], tokens.get(i + 1));
				try {
					m.invoke(service, args);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(line, e.getCause() != null ? e.getCause() : e);
				}
				return;
			}
		}
		throw new IllegalArgumentException("no such forms call: " + line);
	}

	private static Object convert(Class<?> type, String token) {
		if (type == int.class)
			return Integer.decode(token);
		if (type == boolean.class)
			return token.equals("true") || token.equals("1");
		if (token.equals("null"))
			return null;
		String text = token.startsWith("\"") ? token.substring(1) : token;
		return type == byte[].class ? text.getBytes(StandardCharsets.ISO_8859_1) : text;
	}

	/** Splits at blanks; "..." is one token with \" and \\ escapes, kept with its opening quote. */
	private static List<String> tokenize(String line) {
		List<String> tokens = new ArrayList<String>();
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == ' ' || c == '\t') {
				i++;
			} else if (c == '"') {
				StringBuilder b = new StringBuilder("\"");
				for (i++; line.charAt(i) != '"'; i++)
					b.append(line.charAt(i) == '\\' ? line.charAt(++i) : line.charAt(i));
				tokens.add(b.toString());
				i++;
			} else {
				int j = i;
				while (j < line.length() && line.charAt(j) != ' ' && line.charAt(j) != '\t')
					j++;
				tokens.add(line.substring(i, j));
				i = j;
			}
		}
		return tokens;
	}
}
