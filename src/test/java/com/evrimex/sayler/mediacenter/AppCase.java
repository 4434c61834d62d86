/*
 * Subclasses inherit the runner, the folder rule and the shared teardown, so they declare only
 * tests.
 */
package com.evrimex.sayler.mediacenter;

import com.evrimex.sayler.standin.Host;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the tests of the jobs share: the host the app runs on, a folder for the files a user makes,
 * and the stand-ins' settings cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	protected final Host mHost = new Host();

	@After
	public void tearDown() {
		mHost.finish();
		// Tests point storage, updates and news at files in mFolder through these properties;
		// clearing them stops one test's paths from reaching the next.
		for (String name : new String[] {"imc.storage", "imc.update", "imc.news"}) {
			System.clearProperty(name);
		}
	}
}
