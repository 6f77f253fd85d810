/*
 * Checks that the crash handler writes each uncaught exception to a log file and then passes it to
 * the default handler that was in place before registration. Each crash runs on its own named
 * thread, and the test reads the log only after that thread has ended.
 */
package com.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaExceptionHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read when the test instance is built, before any test installs a handler, so restore can put
	 * the original back.
	 */
	private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(saved);
	}

	@Test
	public void appendsEachCrashToTheLogThenHandsItOn() throws Exception {
		AtomicReference<Throwable> earlier = new AtomicReference<>();
		// Installed before registering so that this lambda is the handler the registered one
		// passes exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> earlier.set(e));
		File dir = new File(tmp.getRoot(), "logs");  // made by the handler
		JavaExceptionHandler.registerExceptionHandler(dir.getPath(), "crash.log");

		crash(new IllegalStateException("first"));
		IllegalArgumentException second = new IllegalArgumentException("second");
		crash(second);

		List<String> lines = Files.readAllLines(new File(dir, "crash.log").toPath(), StandardCharsets.UTF_8);
		// Each record is a blank line, a bracketed timestamp, the thread name, the message, and
		// then the stack trace.
		assertEquals("", lines.get(0));
		assertTrue(lines.get(1), lines.get(1).matches("<< \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d >>"));
		assertEquals("From Java : worker", lines.get(2));
		assertEquals("first", lines.get(3));
		assertEquals("java.lang.IllegalStateException: first", lines.get(4));
		assertTrue(lines.get(5).trim().startsWith("at "));
		assertTrue(lines.contains("java.lang.IllegalArgumentException: second"));
		// The earlier handler still receives each crash; after two crashes it holds the second.
		assertSame(second, earlier.get());
	}

	private static void crash(RuntimeException e) throws InterruptedException {
		Thread worker = new Thread(() -> { throw e; }, "worker");
		worker.start();
		// The handler runs on the worker before it ends, so join makes the log complete before it
		// is read.
		worker.join();
	}
}
