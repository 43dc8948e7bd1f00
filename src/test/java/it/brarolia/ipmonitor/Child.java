package it.brarolia.ipmonitor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A child JVM on the tests' class path and settings, its standard output and error gathered in a
 * file under target/. The settings are flushed before it starts, so it reads what the test set.
 */
class Child {
	private static final List<Child> running = new ArrayList<Child>();

	final Process process;

	private final File out;

	/**
	 * The command line of a JVM, run inside the network namespace where one is named.
	 */
	static ProcessBuilder java(String namespace, String... args) {
		List<String> command = new ArrayList<String>();
		if (namespace != null) {
			command.addAll(Arrays.asList("ip", "netns", "exec", namespace));
		}
		command.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "-cp",
				System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command);
	}

	static int count(String output, String text) {
		int count = 0;
		for (int i = output.indexOf(text); i >= 0; i = output.indexOf(text, i + 1)) {
			count++;
		}
		return count;
	}

	/**
	 * Starts the program's main in a thread of this JVM, for a driver that works its windows.
	 */
	static void startMain(final String... args) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					IpMonitor.main(args);
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	static void stopAll() throws InterruptedException {
		for (Child child : running) {
			child.process.destroyForcibly().waitFor();
		}
		running.clear();
	}

	Child(ProcessBuilder builder) throws IOException, BackingStoreException {
		Preferences.userNodeForPackage(IpMonitorPreferences.class).flush();
		out = File.createTempFile("child", ".log", new File("target"));
		process = builder.redirectErrorStream(true).redirectOutput(out).start();
		running.add(this);
	}

	/**
	 * Waits up to 20 seconds for the text to stand count times in the output.
	 */
	boolean await(String text, int count) throws IOException, InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (count(output(), text) >= count) {
				return true;
			}
		}
		return false;
	}

	String output() throws IOException {
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
