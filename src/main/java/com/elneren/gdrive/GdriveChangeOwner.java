/*
 * Loads a properties file named by the first argument, builds a Directory client that impersonates
 * the admin, and lists every user of the configured domain. For each user it then pages through
 * that user's non-folder Drive files and queues one GdriveApiAsync task per file. The static
 * fields directory, users, filesDrive and fileOwnerName are shared with other classes through the
 * getters below. All four are set in main before the first task is queued. The single-thread
 * executor runs tasks one at a time in submission order, and main blocks until all of them finish.
 */
package com.elneren.gdrive;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.DirectoryScopes;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.elneren.gdrive.assync.GdriveApiAsync;
import com.elneren.gdrive.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Hands every Drive file of the domain's users to the files account.
 */
public class GdriveChangeOwner {

	private static final String APPLICATION_NAME = "GdriveChangeOwner";
	private static final HttpTransport transport = new NetHttpTransport();
	private static final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
	/**
	 * Must be loaded before any other method runs, because getCredential, getRootUrl and
	 * getfileOwner all read from it.
	 */
	private static Properties settings = new Properties();
	private static Directory directory = null;
	private static Drive filesDrive = null;
	private static List<User> users = null;
	private static String fileOwnerName = null;

	public static void main(String[] args) throws Exception {
		// The settings path must be passed as the first argument; with no arguments this throws
		// ArrayIndexOutOfBoundsException.
		try (FileInputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		directory = new Directory.Builder(transport, jsonFactory, getCredential(settings.getProperty("adminEmail"), DirectoryScopes.ADMIN_DIRECTORY_USER_READONLY))
				.setRootUrl(getRootUrl()).setApplicationName(APPLICATION_NAME).build();
		users = listUsers(settings.getProperty("domain"));
		// This client acts as the fileOwner account, while the per-user clients in the loop act as
		// each listed user.
		filesDrive = getDrive(getfileOwner());
		fileOwnerName = Utils.retrieveUserByEmail(directory, getfileOwner(), users).getName().getFullName();

		// Only one worker thread, so file tasks never run concurrently and execute in the order
		// they are listed.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		for (User user : users) {
			Drive drive = getDrive(user.getPrimaryEmail());
			String pageToken = null;
			do {
				// The query excludes folders but does not filter by owner, so each page holds
				// every non-folder item Drive returns for this user.
				FileList files = drive.files().list().setQ("mimeType != 'application/vnd.google-apps.folder'").setPageToken(pageToken).execute();
				for (File file : files.getItems()) {
					executor.execute(new GdriveApiAsync("changeFileOwner", drive, user, file));
				}
				// A null token marks the last page and ends the loop.
				pageToken = files.getNextPageToken();
			} while (pageToken != null);
		}
		executor.shutdown();
		// Long.MAX_VALUE days gives an effectively unbounded wait, so main returns only after
		// every queued task completes.
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
	}

	/**
	 * Follows nextPageToken until it is null and collects every page's users into one list.
	 */
	private static List<User> listUsers(String domain) throws IOException {
		List<User> all = new ArrayList<User>();
		String pageToken = null;
		do {
			Users page = directory.users().list().setDomain(domain).setPageToken(pageToken).execute();
			all.addAll(page.getUsers());
			pageToken = page.getNextPageToken();
		} while (pageToken != null);
		return all;
	}

	/**
	 * Builds a service-account credential that impersonates userEmail with exactly one scope. The
	 * token URL falls back to Google's server unless tokenServerUrl is set.
	 */
	private static GoogleCredential getCredential(String userEmail, String scope) throws GeneralSecurityException, IOException {
		return new GoogleCredential.Builder().setTransport(transport).setJsonFactory(jsonFactory)
				.setServiceAccountId(settings.getProperty("serviceAccountId"))
				.setServiceAccountPrivateKeyFromP12File(new java.io.File(settings.getProperty("serviceAccountKeyFile")))
				.setServiceAccountScopes(Collections.singleton(scope)).setServiceAccountUser(userEmail)
				.setTokenServerEncodedUrl(settings.getProperty("tokenServerUrl", GoogleOAuthConstants.TOKEN_SERVER_URL)).build();
	}

	private static Drive getDrive(String userEmail) throws GeneralSecurityException, IOException {
		return new Drive.Builder(transport, jsonFactory, getCredential(userEmail, DriveScopes.DRIVE)).setRootUrl(getRootUrl())
				.setApplicationName(APPLICATION_NAME).build();
	}

	/**
	 * Used for both the Directory and Drive clients, so a single rootUrl setting redirects both.
	 */
	private static String getRootUrl() {
		return settings.getProperty("rootUrl", Drive.DEFAULT_ROOT_URL);
	}

	public static Directory getDirectory() {
		return directory;
	}

	public static List<User> getUsers() {
		return users;
	}

	public static Drive getFilesDrive() {
		return filesDrive;
	}

	public static String getfileOwner() {
		return settings.getProperty("fileOwner");
	}

	public static String getfileOwnerName() {
		return fileOwnerName;
	}

	public static String getUserLoginId(User user) {
		return user.getPrimaryEmail().split("@")[0];
	}
}
