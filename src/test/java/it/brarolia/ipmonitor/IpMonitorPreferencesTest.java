package it.brarolia.ipmonitor;

import static org.junit.Assert.assertEquals;

import java.util.prefs.Preferences;

import org.junit.Test;

public class IpMonitorPreferencesTest {

	/**
	 * Empty entries are skipped without shifting the names; a missing name falls back to the
	 * address.
	 */
	@Test
	public void hostListsSkipEmptyEntriesAndFallBackToAddress() {
		Preferences node = Preferences.userNodeForPackage(IpMonitorPreferences.class);
		node.put("addresses", "127.0.0.1,,::1,127.0.0.2");
		node.put("names", "lo,x,six");
		assertEquals("[lo (127.0.0.1), six (::1), 127.0.0.2 (127.0.0.2)]",
				IpMonitorPreferences.getAddresses().toString());
		node.remove("addresses");
		assertEquals(0, IpMonitorPreferences.getAddresses().size());
	}
}
