/*
 * Runs a host monitor that either edits its stored settings or loops forever, checking each
 * configured host. With "--config" it loads IpMonitorPreferences into ConfigurationDialog, writes
 * the values back only if OK was pressed, and exits. Otherwise it loads the hosts once and checks
 * each one per pass, by OS ping or InetAddress.isReachable, then sleeps. Each MonitoredHost
 * carries its UP/DOWN state and timestamps between passes. notify fires on every UP/DOWN change
 * and periodically through needRemind while a host stays down. notify either logs the message in
 * "--cmdline" mode or POSTs it as JSON to a push API using the stored access token.
 */
package it.brarolia.ipmonitor;

import it.brarolia.ipmonitor.MonitoredHost.Status;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class IpMonitor {

	/**
	 * The three timings are read once, when the class initializes, and are in milliseconds. Values
	 * saved through --config take effect on the next start.
	 */
	private static final int SLEEP_TIME = IpMonitorPreferences.getSleepTime();

	private static final int PING_TIMEOUT = IpMonitorPreferences.getPingTime();

	private static final int REMIND_DELAY = IpMonitorPreferences.getRemindTime();

	private static final Logger log = new Logger();

	/**
	 * Set by --cmdline, which makes notify log messages and skip the HTTP request.
	 */
	private static boolean cmdline = false;

	public static void main(String[] args) throws InterruptedException {
		// Only an exact single argument selects a mode. Any other arguments fall through to
		// monitoring, which needs a stored token.
		if (args.length == 1 && args[0].equals("--config")) {
			ConfigurationDialog dlg = new ConfigurationDialog();
			dlg.setAuthToken(IpMonitorPreferences.getAuthToken());
			dlg.setAddresses(IpMonitorPreferences.getAddresses());
			dlg.setPingTimeout(IpMonitorPreferences.getPingTime());
			dlg.setSleepDelay(IpMonitorPreferences.getSleepTime());
			dlg.setRemindTimeout(IpMonitorPreferences.getRemindTime());
			dlg.setUseOSPing(IpMonitorPreferences.isUseOSPing());
			dlg.setMessage(IpMonitorPreferences.getMessage());
			dlg.setVisible(true);

			if (dlg.isSave()) {
				log.info("Saving conf file");
				IpMonitorPreferences.setAddresses(dlg.getAddresses());
				IpMonitorPreferences.setAuthToken(dlg.getAuthToken());
				IpMonitorPreferences.setRemindTime(dlg.getRemindTimeout());
				IpMonitorPreferences.setPingTime(dlg.getPingTimeout());
				IpMonitorPreferences.setSleepTime(dlg.getSleepDelay());
				IpMonitorPreferences.setUseOSPing(dlg.isUseOsPing());
				IpMonitorPreferences.setMessage(dlg.getMessage());
			}

			// Ends the JVM whether or not anything was saved, so configuration mode never starts
			// monitoring.
			System.exit(0);
		}

		// --cmdline skips the token check because nothing is sent over HTTP in that mode.
		if (args.length == 1 && args[0].equals("--cmdline")) {
			cmdline = true;
		} else if (IpMonitorPreferences.getAuthToken() == null
				|| IpMonitorPreferences.getAuthToken().isEmpty()) {
			log.error("AuthToken mancante!");
			System.exit(-1);
		}

		if (SystemTray.isSupported()) {
			handleSysTray();
		}

		// Loaded once. Each host's status, lastChange and lastRemind persist in these objects
		// across passes.
		List<MonitoredHost> hosts = IpMonitorPreferences.getAddresses();

		for (;;) {
			for (MonitoredHost host : hosts) {
				try {
					if (hostIsPresent(host)) {
						// Hosts start as DOWN, so the first successful check of each host produces
						// an UP notification.
						if (host.getStatus() == Status.DOWN) {
							host.setStatus(Status.UP);
							// setLastChange also resets lastRemind. For example, with the default
							// 600000 ms delay, a host that goes DOWN at 12:00:00 gets its first
							// reminder on the first pass after 12:10:00.
							host.setLastChange(new Date());
							notify(host);
						}
					} else {
						if (host.getStatus() == Status.UP) {
							host.setStatus(Status.DOWN);
							host.setLastChange(new Date());
							notify(host);
						} else if (needRemind(host)) {
							notify(host);
						}
					}
				} catch (IOException e) {
					// A network error on one host is logged and the loop moves on to the next
					// host.
					log.error("Errore di rete", e);
				}
			}

			// The pause follows a full pass, so the time between checks of one host is SLEEP_TIME
			// plus the time taken by all the checks.
			Thread.sleep(SLEEP_TIME);
		}
	}

	private static void handleSysTray() {
		// The icon is a classpath resource, so it has to be packaged under /icons.
		Image image = Toolkit.getDefaultToolkit().getImage(
				IpMonitor.class.getResource("/icons/post-attrezzo.png"));

		final PopupMenu popup = new PopupMenu();
		final TrayIcon trayIcon = new TrayIcon(image);
		final SystemTray tray = SystemTray.getSystemTray();

		trayIcon.setImageAutoSize(true);

		MenuItem exitItem = new MenuItem("Exit");
		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Exiting the JVM is how the tray icon stops the endless monitoring loop.
				System.exit(0);
			}
		});
		popup.add(exitItem);

		trayIcon.setPopupMenu(popup);

		try {
			tray.add(trayIcon);
		} catch (AWTException e) {
			log.error("Adding tray", e);
		}
	}

	private static boolean hostIsPresent(MonitoredHost host) throws IOException {
		boolean result = false;
		if (IpMonitorPreferences.isUseOSPing()) {
			// Windows ping takes its count with -n and other systems take it with -c. Either way a
			// single echo is sent.
			boolean isWindows = System.getProperty("os.name").toLowerCase()
					.contains("win");
			ProcessBuilder processBuilder = new ProcessBuilder("ping",
					isWindows ? "-n" : "-c", "1", host.getAddress());
			Process proc = processBuilder.start();
			try {
				// An exit code of 0 counts as reachable. If the wait is interrupted, result stays
				// false.
				int returnVal = proc.waitFor();
				if (returnVal == 0) {
					result = true;
				}
			} catch (InterruptedException e) {
			} finally {
				// Closing all three process streams releases the pipes the process was started
				// with.
				proc.getOutputStream().close();
				proc.getInputStream().close();
				proc.getErrorStream().close();
			}
		} else {
			// PING_TIMEOUT is used only on this path, which is why the dialog disables its field
			// in OS-ping mode.
			result = host.getInetAddress().isReachable(PING_TIMEOUT);
		}
		return result;
	}

	// Sends the reminder itself when due; always returns false
	private static boolean needRemind(MonitoredHost host) {
		// Milliseconds since the epoch, the same unit setLastChange stores in lastRemind.
		Long now = new Date().getTime();
		if (host.getLastRemind() == null
				|| (now - host.getLastRemind()) > REMIND_DELAY) {
			host.setLastRemind(now);
			notify(host);
		}

		return false;
	}

	private static void notify(MonitoredHost host) {
		String message = IpMonitorPreferences.getMessage()
				.replace("%name%", host.getName())
				.replace("%ip%", host.getAddress())
				.replace("%status%", host.getStatus().toString());

		if (cmdline) {
			log.info(message);
			return;
		}

		// The JSON is built by hand. Backslashes are escaped before quotes, so the backslashes
		// added for quotes are not doubled: the text He said "hi" becomes He said \"hi\".
		String data = String
				.format("{\"type\":\"note\",\"title\":\"%s\",\"body\":\"%s\"}",
						host.toString().replace("\\", "\\\\")
								.replace("\"", "\\\""),
						message.replace("\\", "\\\\").replace("\"", "\\\"")
								.replace("\r", "\\r").replace("\n", "\\n"));

		HttpURLConnection con = null;
		try {
			// The endpoint can be redirected with the pushbullet.url system property. Otherwise
			// the public API path is used.
			URL url = new URL(System.getProperty("pushbullet.url",
					"https://api.pushbullet.com/v2/pushes"));
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");

			con.setRequestProperty("connection", "close");
			con.setRequestProperty("Accept", "*/*");
			// The stored access token is sent as a bearer credential.
			con.setRequestProperty("Authorization", "Bearer "
					+ IpMonitorPreferences.getAuthToken());
			con.setRequestProperty("Content-Type", "application/json");

			con.setDoOutput(true);

			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(
					con.getOutputStream(), "UTF-8"));
			wr.write(data);
			wr.close();

			log.info("Post parameters : " + data);

			// getResponseCode completes the request and reads the status line.
			int responseCode = con.getResponseCode();
			log.info("Sending 'POST' request to URL : " + url);
			log.info("Response Code : " + responseCode);

			// For an error status getInputStream throws an IOException, which is logged below.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		} catch (IOException e) {
			log.error("notifying", e);
		} finally {
			// This also releases the connection when a write, a read or the status failed.
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
