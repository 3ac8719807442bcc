/*
 * Checks that StringTable maps numeric ids to string resources: ids 100 and 110 give their
 * resources, while ids 99 and 1999 give 0.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringTableTest {
	@Test
	public void numericIdsMapToStringResources() {
		assertEquals(R.string.aboutform, StringTable.lookupStringResID(100));
		assertEquals(R.string.gpsadvancedform, StringTable.lookupStringResID(110));
		assertEquals(0, StringTable.lookupStringResID(99));
		assertEquals(0, StringTable.lookupStringResID(1999));
		// Reads id 100's resource back as "About".
		assertEquals("About", RuntimeEnvironment.getApplication().getString(StringTable.lookupStringResID(100)));
	}
}
