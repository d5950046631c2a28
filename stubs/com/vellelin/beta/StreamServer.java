package com.vellelin.beta;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Shoutcast-style stream server the live-stream tracks play from, which is
 * outside this app. It runs on the JDK's HTTP server on localhost: GET /stream sends an endless
 * WAV stream (a one-second 440 Hz tone, repeated in real time) and counts its listeners, GET
 * /7.html answers the status line built from its own state (current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, current song), and any other path is a
 * file from the folder it was given (a playlist file, web tracks).
 * Start from the command line with: port folder [song].
 */
public class StreamServer {

	private static final int SAMPLE_RATE = 8000;
	private static final int BITRATE = SAMPLE_RATE * 16 / 1000;
	private static final int MAX_LISTENERS = 32;
	/** The status page's status: 1, the source (the tone) is on air whenever the server runs. */
	private static final int STATUS_ON_AIR = 1;

	private final int port;
	private final File folder;
	private final byte[] tone = tone();
	private final Map<InetAddress, Integer> listeners = new HashMap<>();
	private int currentListeners;
	private int peakListeners;
	private volatile String song = "";
	private HttpServer server;
	private ExecutorService executor;

	public StreamServer(int port, File folder) {
		this.port = port;
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		StreamServer server = new StreamServer(Integer.parseInt(args[0]), new File(args[1]));
		if (args.length > 2) {
			server.setSong(args[2]);
		}
		server.start();
	}

	/** The song the status page names. */
	public void setSong(String song) {
		this.song = song;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			try {
				if (!"GET".equals(exchange.getRequestMethod())) {
					send(exchange, 405, "text/plain", new byte[0]);
				} else if ("/stream".equals(exchange.getRequestURI().getPath())) {
					stream(exchange);
				} else if ("/7.html".equals(exchange.getRequestURI().getPath())) {
					send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
				} else {
					file(exchange);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private synchronized String statusPage() {
		String line = currentListeners + "," + STATUS_ON_AIR + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ listeners.size() + "," + BITRATE + "," + song;
		return "<html><body>" + line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</body></html>";
	}

	private void stream(HttpExchange exchange) throws IOException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			if (currentListeners >= MAX_LISTENERS) {
				send(exchange, 503, "text/plain", new byte[0]);
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listeners.merge(address, 1, Integer::sum);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader());
			while (!Thread.currentThread().isInterrupted()) {
				out.write(tone);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away, or the server stops
		} finally {
			synchronized (this) {
				currentListeners--;
				if (listeners.merge(address, -1, Integer::sum) == 0) {
					listeners.remove(address);
				}
			}
		}
	}

	private void file(HttpExchange exchange) throws IOException {
		File root = folder.getCanonicalFile();
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	/** One second of a 440 Hz tone, 16-bit mono little-endian PCM. */
	private static byte[] tone() {
		byte[] samples = new byte[SAMPLE_RATE * 2];
		for (int i = 0; i < SAMPLE_RATE; i++) {
			short value = (short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 8000);
			samples[2 * i] = (byte) value;
			samples[2 * i + 1] = (byte) (value >> 8);
		}
		return samples;
	}

	/** A WAV header whose sizes stand for "as long as the stream runs". */
	private static byte[] wavHeader() {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
				.put("WAVE".getBytes(StandardCharsets.US_ASCII))
				.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
		return header.array();
	}
}
