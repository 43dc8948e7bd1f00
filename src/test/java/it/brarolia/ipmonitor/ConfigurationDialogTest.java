package it.brarolia.ipmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/**
 * Needs a display (Xvfb will do).
 */
public class ConfigurationDialogTest {

	private final ConfigurationDialog dialog = new ConfigurationDialog();

	/**
	 * Starts --config, prints the settings the dialog shows, edits them all, then leaves by the
	 * way args[0] names: OK (the default button, as Enter), Cancel, or closing the window.
	 */
	public static class ConfigDriver {
		public static void main(final String[] args) throws Exception {
			// A window can read as showing while its constructor still runs, so the dialog is
			// worked when it has opened, which is after main filled it; this runs on the event
			// thread.
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
				@Override
				public void eventDispatched(AWTEvent event) {
					if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof ConfigurationDialog) {
						work((ConfigurationDialog) event.getSource(), args[0]);
					}
				}
			}, AWTEvent.WINDOW_EVENT_MASK);
			Child.startMain("--config");
		}

		private static void work(ConfigurationDialog dlg, String exit) {
			System.out.println("shown: " + Arrays.asList(dlg.getAuthToken(), dlg.getAddresses(), dlg.getPingTimeout(),
					dlg.getSleepDelay(), dlg.getRemindTimeout(), dlg.isUseOsPing(), dlg.getMessage()));
			dlg.setAuthToken("edited");
			dlg.setAddresses(new ArrayList<MonitoredHost>());
			dlg.setPingTimeout(1);
			dlg.setSleepDelay(2);
			dlg.setRemindTimeout(3);
			dlg.setUseOSPing(false);
			dlg.setMessage("edited");
			if (exit.equals("close")) {
				dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
			} else if (exit.equals("OK")) {
				dlg.getRootPane().getDefaultButton().doClick();
			} else {
				button(dlg, exit).doClick();
			}
		}
	}

	private static <T extends Component> List<T> components(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : root.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(components((Container) component, type));
			}
		}
		return found;
	}

	private static AbstractButton button(Container root, String text) {
		for (AbstractButton button : components(root, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Clicks a button of the dialog on the event thread; the returned thread ends when the click
	 * has been handled.
	 */
	private Thread click(final String text) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EventQueue.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							button(dialog, text).doClick();
						}
					});
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		thread.start();
		return thread;
	}

	private static void finished(Thread click) throws InterruptedException {
		click.join(10000);
		assertFalse(click.isAlive());
	}

	/**
	 * Waits for the open option pane, types the input into it (null cancels it) and closes it;
	 * returns the pane's message.
	 */
	private static String answer(final String input) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					for (final JOptionPane pane : components(window, JOptionPane.class)) {
						EventQueue.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								if (input != null) {
									pane.setInputValue(input);
								}
								pane.setValue(input != null ? JOptionPane.OK_OPTION : JOptionPane.CLOSED_OPTION);
							}
						});
						return String.valueOf(pane.getMessage());
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no option pane");
	}

	@After
	public void tearDown() throws Exception {
		dialog.dispose();
		Child.stopAll();
	}

	/**
	 * Each start shows what the one before saved: Cancel and closing save nothing, OK saves all.
	 */
	@Test
	public void configShowsSettingsAndSavesOnlyOnOk() throws Exception {
		Preferences.userNodeForPackage(IpMonitorPreferences.class).clear();
		IpMonitorPreferences.setAuthToken("token");
		// A comma in a name must not split it on the next load.
		IpMonitorPreferences.setAddresses(Arrays.asList(new MonitoredHost("127.0.0.1", "lo, casa"),
				new MonitoredHost("::1", "six")));
		IpMonitorPreferences.setPingTime(500);
		IpMonitorPreferences.setSleepTime(700);
		IpMonitorPreferences.setRemindTime(9000);
		IpMonitorPreferences.setUseOSPing(true);
		IpMonitorPreferences.setMessage("message");
		String saved = "[token, [lo, casa (127.0.0.1), six (::1)], 500, 700, 9000, true, message]";
		for (String exit : new String[] { "Cancel", "close", "OK", "Cancel" }) {
			Child driver = new Child(Child.java(null, ConfigDriver.class.getName(), exit));
			assertTrue(driver.process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, driver.process.exitValue());
			assertTrue(driver.output(), driver.output().contains("shown: " + saved));
			if (exit.equals("OK")) {
				saved = "[edited, [], 1, 2, 3, false, edited]";
			}
		}
	}

	@Test
	public void addAsksAddressThenName() throws Exception {
		Thread click = click("Aggiungi");
		assertEquals("Indirizzo", answer("127.0.0.1"));
		assertEquals("Nome", answer("lo"));
		finished(click);
		assertEquals("[lo (127.0.0.1)]", dialog.getAddresses().toString());

		// A blank or cancelled address, or one that does not resolve, adds nothing.
		click = click("Aggiungi");
		answer(" ");
		finished(click);
		click = click("Aggiungi");
		answer(null);
		finished(click);
		click = click("Aggiungi");
		answer("[::1");
		assertEquals("L'indirizzo non è valido", answer(null));
		finished(click);
		assertEquals("[lo (127.0.0.1)]", dialog.getAddresses().toString());
	}

	@Test
	public void removeTakesOnlySelectedHost() throws Exception {
		dialog.setAddresses(Arrays.asList(new MonitoredHost("127.0.0.1", "lo"), new MonitoredHost("::1", "six")));
		finished(click("Rimuovi"));
		assertEquals(2, dialog.getAddresses().size());
		components(dialog, JList.class).get(0).setSelectedIndex(0);
		finished(click("Rimuovi"));
		assertEquals("[six (::1)]", dialog.getAddresses().toString());
	}

	@Test
	public void osPingChoiceDisablesPingTimeout() {
		dialog.setUseOSPing(false);
		JFormattedTextField pingTimeout = components(dialog, JFormattedTextField.class).get(0);
		button(dialog, "S\u00EC").doClick();
		assertFalse(pingTimeout.isEnabled());
		assertTrue(dialog.isUseOsPing());
		button(dialog, "No").doClick();
		assertTrue(pingTimeout.isEnabled());
		assertFalse(dialog.isUseOsPing());
	}
}
