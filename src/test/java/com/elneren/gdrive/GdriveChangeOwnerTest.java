package com.elneren.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.elneren.gdrive.utils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GdriveChangeOwnerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void handsEveryUsersFilesToTheFilesAccount() throws Exception {
		int port;
		// Port 0 makes the OS pick a free port, and the socket is closed so that the stub can bind
		// to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process server = new ProcessBuilder("python3", "stubs/google_stub.py", String.valueOf(port), "stubs/domain.json").redirectErrorStream(true).start();
		try {
			// Blocks until the stub prints its first output line, so no request is sent before
			// that.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			String key = folder.getRoot() + "/key.p12";
			// The alias and store password match the ones the credential builder's P12 loader
			// reads.
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "privatekey", "-keyalg", "RSA", "-dname", "CN=test",
					"-storetype", "PKCS12", "-keystore", key, "-storepass", "notasecret", "-keypass", "notasecret").inheritIO().start();
			assertEquals(0, keytool.waitFor());
			Properties settings = new Properties();
			try (FileInputStream in = new FileInputStream("stubs/gdrive.properties")) {
				settings.load(in);
			}
			settings.setProperty("serviceAccountKeyFile", key);
			// The trailing slash matters because client paths are appended to this root.
			settings.setProperty("rootUrl", "http://localhost:" + port + "/");
			settings.setProperty("tokenServerUrl", "http://localhost:" + port + "/token");
			String settingsFile = folder.getRoot() + "/gdrive.properties";
			try (FileOutputStream out = new FileOutputStream(settingsFile)) {
				settings.store(out, null);
			}

			GdriveChangeOwner.main(new String[] { settingsFile });

			Drive drive = GdriveChangeOwner.getFilesDrive();
			// Every stubbed file, whoever owned it at first, must now be owned by the files
			// account.
			for (String fileId : new String[] { "report", "plan", "key", "index" }) {
				assertEquals(fileId, "files@example.com", Utils.getFilesPermissionByRole(drive, fileId, "owner").getEmailAddress());
			}
			assertEquals("alice", parentOf(drive, "report").getTitle());
			// This checks a nested move: "plan" ends up in "alice:Projects", which itself sits
			// inside "alice".
			File projects = parentOf(drive, "plan");
			assertEquals("alice:Projects", projects.getTitle());
			assertEquals("alice", parentOf(drive, projects.getId()).getTitle());
			assertEquals("bob", parentOf(drive, "key").getTitle());
			// The ".p12" file is the one expected to have sharing by writers turned off.
			assertFalse(drive.files().get("key").execute().getWritersCanShare());
			assertEquals("My Drive", parentOf(drive, "index").getTitle());
			assertTrue(drive.files().get("index").execute().getWritersCanShare());
		} finally {
			// Runs even when an assertion fails, so the stub process is never left running.
			server.destroy();
		}
	}

	/**
	 * Asserts that the file has exactly one parent and fetches that parent's metadata.
	 */
	private static File parentOf(Drive drive, String fileId) throws IOException {
		List<ParentReference> parents = drive.files().get(fileId).execute().getParents();
		assertEquals(fileId, 1, parents.size());
		return drive.files().get(parents.get(0).getId()).execute();
	}
}
