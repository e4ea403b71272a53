/*
 * Static helpers shared by the worker tasks: console logging, local file and Base64 I/O,
 * stream-to-string conversion, an extension check for sensitive files, and lookups that map a
 * Drive permission to a user by searching a supplied list. The lookups return the first match or
 * null, and the static synchronized methods share the Utils class lock.
 */
package com.elneren.gdrive.utils;

import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class Utils {

	public static String fromStream(InputStream is) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder out = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null) {
			out.append("\n");
			out.append(line);
		}
		// Each line is prefixed with a newline and the first one is dropped, so lines are joined
		// by \n with no trailing newline; empty input gives an empty string. Reading uses the
		// platform default charset.
		return out.toString().length() > 0 ? out.toString().substring(1) : "";
	}

	public static synchronized File getFile(String filePathName, String content) throws IOException {
		File file = new File(filePathName);
		if (file.exists()) {
			file.delete();
		}
		FileWriter fw = new FileWriter(file);
		fw.write(content);
		fw.close();
		return file;
	}

	public static byte[] readFile(String fileName) throws IOException {
		return Files.readAllBytes(Paths.get(fileName));
	}

	public static String getFileBase64Encoded(String fileName) throws IOException {
		return new String(Base64.encodeBase64(readFile(fileName)));
	}

	public static File saveBase64EncodedStringInFile(String base64EncodedData, String savedAsFileName) {
		try {
			File file = Files.write(Paths.get(savedAsFileName), Base64.decodeBase64(base64EncodedData), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING).toFile();
			// The hidden flag uses the DOS attribute view; an IOException from the write or the
			// attribute call yields null.
			Files.setAttribute(file.toPath(), "dos:hidden", true);
			return file;
		} catch (IOException ex) {

		}
		return null;
	}

	public static void log(String message) {
		synchronized (System.out) {
			System.out.println(message);
		}
	}

	public static final String[] sensitiveFileExtensions = { "p12" };

	public static boolean isFileSensitive(com.google.api.services.drive.model.File file) {
		// Only the text after the last dot is compared, case-sensitively: report.p12 and .p12
		// match, but KEY.P12 and a title with no dot do not.
		String[] tokens = file.getTitle().split("\\.");
		if (tokens.length > 1) {
			String extension = tokens[tokens.length - 1];
			for (int i = 0; i < sensitiveFileExtensions.length; i++) {
				if (extension.equals(sensitiveFileExtensions[i])) {
					return true;
				}
			}
		}
		return false;
	}

	public static synchronized User getUserByPermission(Directory directory, Permission permission, List<User> users) throws IOException {
		User u = null;
		// A permission with an email is matched on the full primary email. Otherwise its name is
		// compared with the part of each primary email before the '@'. Only the supplied list is
		// searched.
		if (permission.getEmailAddress() != null) {
			u = retrieveUserByEmail(directory, permission.getEmailAddress(), users);
		} else {
			u = retrieveUserByName(directory, permission.getName(), users);
		}
		return u;
	}

	public static synchronized User retrieveUserByName(Directory service, String userName, List<User> users) throws IOException {
		for (User user : users) {
			if (user.getPrimaryEmail().split("@")[0].equalsIgnoreCase(userName)) {
				return user;
			}
		}
		return null;
	}

	public static synchronized User retrieveUserByEmail(Directory service, String email, List<User> users) throws IOException {
		for (User user : users) {
			if (user.getPrimaryEmail().equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	public static Permission getFilesPermissionByRole(Drive service, String fileId, String role) throws IOException {
		for (Permission permission : service.permissions().list(fileId).execute().getItems()) {
			// The first permission with the role wins, ignoring case; null when none has it.
			if (permission.getRole().equalsIgnoreCase(role)) {
				return permission;
			}
		}
		return null;
	}

	public static String convertStreamToString(InputStream is) throws UnsupportedEncodingException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (int n; (n = is.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		// Bytes are decoded with the platform default charset.
		return out.toString();
	}

	public static String join(List<String> list, String delim) {
		StringBuilder buf = new StringBuilder();
		for (String i : list) {
			// The delimiter is added only once the buffer is non-empty, so leading empty strings
			// add none: ["", "a"] joins to "a".
			if (buf.length() > 0)
				buf.append(delim);
			buf.append(i);
		}
		return buf.toString();
	}
}
