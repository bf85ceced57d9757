package com.solrelin.duiai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.StrictMode;

import com.solrelin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the stand-in backend once per JVM and waits for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	private static final AtomicInteger counter = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	/**
	 * LoadingActivity's StrictMode policy (death on a leaked SQLite object) is for one app's process;
	 * here every test shares the JVM, so it is lifted after each test.
	 */
	@After
	public void liftStrictMode() {
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}

	/** A new e-mail address for each member a test registers. */
	protected static String newEmail() {
		return "m" + counter.incrementAndGet() + "_" + System.nanoTime() + "@test.example";
	}

	/** Runs the main looper until the condition holds (background threads go on meanwhile). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
