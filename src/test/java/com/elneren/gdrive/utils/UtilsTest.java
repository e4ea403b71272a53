/*
 * Unit tests for Utils covering when a file title counts as sensitive and how a permission is
 * matched to a user. They also check that a base64 round trip through files reproduces the exact
 * bytes.
 */
package com.elneren.gdrive.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.services.admin.directory.model.User;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onlyP12TitlesAreSensitive() {
		assertTrue(Utils.isFileSensitive(new File().setTitle("service.p12")));
		assertFalse(Utils.isFileSensitive(new File().setTitle("service.p12.txt")));
		// The suffix check is case-sensitive, so an uppercase extension does not count.
		assertFalse(Utils.isFileSensitive(new File().setTitle("SERVICE.P12")));
		assertFalse(Utils.isFileSensitive(new File().setTitle("p12")));
	}

	@Test
	public void findsThePermissionsUserByAddressElseByLogin() throws Exception {
		User alice = new User().setPrimaryEmail("alice@example.com");
		User bob = new User().setPrimaryEmail("bob@example.com");
		List<User> users = Arrays.asList(alice, bob);
		// The address matches bob regardless of case and wins over the name "alice", so the
		// address is checked first. A null Drive suffices because these lookups make no API calls.
		assertEquals(bob, Utils.getUserByPermission(null, new Permission().setEmailAddress("BOB@example.com").setName("alice"), users));
		// Without an address, the name is matched against the login part of each address, ignoring
		// case.
		assertEquals(alice, Utils.getUserByPermission(null, new Permission().setName("Alice"), users));
		assertNull(Utils.getUserByPermission(null, new Permission().setEmailAddress("eve@example.com"), users));
	}

	@Test
	public void base64RoundTripKeepsTheFile() throws Exception {
		String original = Utils.getFile(folder.getRoot() + "/original", "key\u00e9 data").getPath();
		// The copy starts longer than the original, so equal bytes afterwards prove the save
		// replaces the whole file. The "é" checks that non-ASCII content survives.
		String copy = Utils.getFile(folder.getRoot() + "/copy", "an older and longer file").getPath();
		assertEquals(copy, Utils.saveBase64EncodedStringInFile(Utils.getFileBase64Encoded(original), copy).getPath());
		assertArrayEquals(Utils.readFile(original), Utils.readFile(copy));
	}
}
