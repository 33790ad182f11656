package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbero.android.logic.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** T1 start and identify, T2 tester login. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends TesterTestBase {

	@Test
	public void quickLoginGetsTheBackendsSessionKey() throws Exception {
		Client client = loginFromList(1);
		String key = client.getActiveSession().getSessionKey();
		assertTrue(backend.sessions().containsKey(key));
		assertEquals("bob@prosports.test", backend.sessions().get(key).get("email").getAsString());
	}
}
