package ru.elrodor.prison2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in servers (stubs/server, class standin.StubServer) for a test, or resets
 * them when they already run. The stand-in runs in its own JVM, started from target/test-classes
 * with the repo root as working dir, and is stopped when the test JVM exits.
 */
public class StandIn {

	private static Process process;

	public static synchronized void start() {
		if (!ping()) {
			File root = new File(System.getProperty("user.dir"));
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			String classes = new File(root, "target" + File.separator + "test-classes").getPath();
			File log = new File(root, "target" + File.separator + "standin.log");
			ProcessBuilder pb = new ProcessBuilder(java, "-Dsun.net.httpserver.nodelay=true", "-cp", classes, "standin.StubServer");
			pb.directory(root);
			pb.redirectErrorStream(true);
			pb.redirectOutput(log);
			try {
				process = pb.start();
			} catch (IOException e) {
				throw new IllegalStateException("cannot start the stand-in servers", e);
			}
			final Process started = process;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					started.destroy();
				}
			});
			long deadline = System.currentTimeMillis() + 20000;
			while (!ping()) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("the stand-in servers did not start, see " + log);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		if (!"ok".equals(get("/__reset"))) {
			throw new IllegalStateException("the stand-in servers did not reset");
		}
	}

	private static boolean ping() {
		return "ok".equals(get("/__ping"));
	}

	/** The body of http://127.0.0.1 + path, or null when it does not answer 200. */
	public static String get(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
			c.setConnectTimeout(1000);
			c.setReadTimeout(5000);
			try {
				if (c.getResponseCode() != 200) {
					return null;
				}
				try (InputStream in = c.getInputStream()) {
					return new String(in.readAllBytes(), "UTF-8");
				}
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Runs the main looper until cond holds (requests run on real threads), at most 20 s. */
	public static void await(Callable<Boolean> cond) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
