package it.brarolia.ipmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the monitor as a child JVM in a network namespace of its own (so as root), where 10.77.0.2
 * is a test host that stays down until a test gives its address to veth1.
 */
public class IpMonitorTest {

	private static final String NS = "ipmonitor-test";

	private static final String MAIN = IpMonitor.class.getName();

	private static final String UP = "Host \"lo - 127.0.0.1\" is UP";

	private static final String DOWN = "Host \"test - 10.77.0.2\" is DOWN";

	/**
	 * Waits for the tray to exist, starts the monitor, and chooses the Exit item of its icon.
	 */
	public static class TrayDriver {
		public static void main(String[] args) throws InterruptedException {
			// Polls with no limit of its own; the test's 20-second waits bound how long it may
			// take.
			while (!SystemTray.isSupported()) {
				Thread.sleep(100);
			}
			Child.startMain("--cmdline");
			while (SystemTray.getSystemTray().getTrayIcons().length == 0) {
				Thread.sleep(100);
			}
			// Item 0 is taken as Exit; the printed label lets the test check that it really is.
			MenuItem exit = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(0);
			System.out.println("icon shown, menu " + exit.getLabel());
			// Fires the item's action as a click would, so the driver's exit status of 0 shows the
			// program ended cleanly.
			exit.dispatchEvent(new ActionEvent(exit, ActionEvent.ACTION_PERFORMED, exit.getActionCommand()));
		}
	}

	private static void run(String command) throws Exception {
		// Using %1$s lets one command name the namespace several times, and sh -c allows the ;, &&
		// and redirections used in setUp.
		Process process = new ProcessBuilder("sh", "-c", String.format(command, NS)).inheritIO().start();
		assertEquals(command, 0, process.waitFor());
	}

	private static void hosts(String... addressesAndNames) throws Exception {
		List<MonitoredHost> hosts = new ArrayList<MonitoredHost>();
		for (int i = 0; i < addressesAndNames.length; i += 2) {
			hosts.add(new MonitoredHost(addressesAndNames[i], addressesAndNames[i + 1]));
		}
		IpMonitorPreferences.setAddresses(hosts);
	}

	private static Child monitor(String... args) throws Exception {
		return new Child(Child.java(NS, args));
	}

	@Before
	public void setUp() throws Exception {
		Preferences.userNodeForPackage(IpMonitorPreferences.class).clear();
		// With a 2000 ms remind time, a second DOWN comes about two seconds after the first, which
		// the reminder test checks against 1500 ms.
		IpMonitorPreferences.setSleepTime(100);
		IpMonitorPreferences.setPingTime(300);
		IpMonitorPreferences.setRemindTime(2000);
		// Deleting first, with errors hidden, clears a namespace left by an earlier run that would
		// make add fail.
		run("ip netns del %1$s 2>/dev/null; ip netns add %1$s && ip -n %1$s link set lo up"
				+ " && ip -n %1$s link add veth0 type veth peer name veth1"
				+ " && ip -n %1$s addr add 10.77.0.1/24 dev veth0"
				+ " && ip -n %1$s link set veth0 up && ip -n %1$s link set veth1 up");
	}

	@After
	public void tearDown() throws Exception {
		Child.stopAll();
		run("ip netns del %s");
	}

	@Test
	public void refusesToStartWithoutToken() throws Exception {
		Child monitor = monitor(MAIN);
		assertTrue(monitor.process.waitFor(20, TimeUnit.SECONDS));
		assertEquals(255, monitor.process.exitValue());
		assertTrue(monitor.output().contains("AuthToken mancante!"));
	}

	@Test
	public void pushesEachChangeAsNote() throws Exception {
		Child stub = new Child(Child.java(NS, "stubs/PushbulletStub.java", "8089", "secret"));
		assertTrue(stub.await("listening", 1));
		hosts("127.0.0.1", "lo", "127.0.0.2", "lo2");
		IpMonitorPreferences.setMessage("%name% \"%ip%\" \\ %status%\nfine");
		IpMonitorPreferences.setAuthToken("secret");
		String url = "-Dpushbullet.url=http://127.0.0.1:8089/v2/pushes";
		Child monitor = monitor(url, MAIN);
		assertTrue(stub.await("push: lo (127.0.0.1): lo \"127.0.0.1\" \\ UP\nfine", 1));
		assertTrue(stub.await("push: lo2 (127.0.0.2): lo2 \"127.0.0.2\" \\ UP\nfine", 1));
		// The first monitor is stopped before the token changes, so only the new one runs, and it
		// reads "wrong".
		monitor.process.destroy();

		// A refused push is only logged: the pass goes on with the next host.
		IpMonitorPreferences.setAuthToken("wrong");
		// Two "notifying" lines mean both hosts were tried, while the stub's count stays 2 because
		// refused pushes are not printed.
		assertTrue(monitor(url, MAIN).await("notifying", 2));
		assertEquals(2, Child.count(stub.output(), "push: "));
	}

	@Test
	public void cmdlineLogsWithoutToken() throws Exception {
		hosts("127.0.0.1", "lo");
		assertTrue(monitor(MAIN, "--cmdline").await(UP, 1));
	}

	@Test
	public void remindsWhileDownThenNotifiesUpOnce() throws Exception {
		hosts("10.77.0.2", "test");
		Child monitor = monitor(MAIN, "--cmdline");
		assertTrue(monitor.await(DOWN, 1));
		long first = System.currentTimeMillis();
		assertTrue(monitor.await(DOWN, 2));
		assertTrue(System.currentTimeMillis() - first > 1500);

		run("ip -n %s addr add 10.77.0.2/24 dev veth1");
		String up = "Host \"test - 10.77.0.2\" is UP";
		assertTrue(monitor.await(up, 1));
		// After a second more of 100 ms passes, UP must still appear once and no further DOWN
		// reminder may have been logged.
		Thread.sleep(1000);
		assertEquals(1, Child.count(monitor.output(), up));
		assertEquals(2, Child.count(monitor.output(), DOWN));
	}

	@Test
	public void osPingTakesExitCode() throws Exception {
		IpMonitorPreferences.setUseOSPing(true);
		hosts("127.0.0.1", "lo", "10.77.0.2", "test");
		Child monitor = monitor(MAIN, "--cmdline");
		assertTrue(monitor.await(UP, 1));
		assertTrue(monitor.await(DOWN, 1));
	}

	@Test
	public void networkErrorIsLoggedAndPassGoesOn() throws Exception {
		IpMonitorPreferences.setUseOSPing(true);
		hosts("127.0.0.1", "lo", "127.0.0.2", "lo2");
		ProcessBuilder builder = Child.java(NS, MAIN, "--cmdline");
		// Without ping on the path, starting it fails for each host.
		builder.environment().put("PATH", "/nonexistent");
		// Four errors with two hosts show the loop reached the second host and went past the first
		// pass.
		assertTrue(new Child(builder).await("Errore di rete", 4));
	}

	@Test
	public void trayIconExitEndsProgram() throws Exception {
		// trayer gives the display a system tray for the icon; it is destroyed in finally even
		// when the test fails.
		Process trayer = new ProcessBuilder("trayer").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			Child driver = monitor(TrayDriver.class.getName());
			assertTrue(driver.await("icon shown, menu Exit", 1));
			assertTrue(driver.process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, driver.process.exitValue());
		} finally {
			trayer.destroy();
		}
	}
}
