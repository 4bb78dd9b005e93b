/*
 * Launching with no saved user must reach the phone-number verification screen within 10 seconds.
 */
package com.galbetor.hshome;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void launchWithoutSavedUserReachesPhoneNumberScreen() {
		phone.launch();
		assertNotNull(phone.waitForScreen(VerificationActivity.class, 10000));
	}
}
