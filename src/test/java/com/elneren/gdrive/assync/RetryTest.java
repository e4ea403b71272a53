/*
 * Checks that Retry built with a limit of 2 grants exactly two more() calls, refuses the third and
 * grants again after reset().
 */
package com.elneren.gdrive.assync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryTest {

	@Test
	public void allowsMaxTriesUntilReset() {
		Retry retry = new Retry(2, "test");
		assertTrue(retry.more());
		assertTrue(retry.more());
		assertFalse(retry.more());
		retry.reset();
		assertTrue(retry.more());
	}
}
