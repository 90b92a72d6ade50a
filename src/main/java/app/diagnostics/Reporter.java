package app.diagnostics;

import app.events3.EventOptions;
import app.events3.StartupHooks;
import app.manager.ManagerFactory;
import rms.test.StoreTestRunner;
import services.ServiceLocator;

import java.util.Vector;

/**
 * Runs the self-tests of the test menu and adds one text row per finding to results.
 */
public final class Reporter {

	private Reporter() {
	}

	public static void collect(ServiceLocator platform, ManagerFactory factory, StartupHooks properties,
			EventOptions config, Vector results) throws Exception {
		results.addElement("Version: " + properties.lookupValue("Version", "") + "; language="
				+ factory.getLanguageId());
		new StoreTestRunner().runTests(platform, config, results);
		results.addElement("storage tests passed");
	}
}
