/*
 * Runs as a worker task that hands one Drive file from a given user to the configured target
 * account. run dispatches on the command string to changeFileOwner. That method finds the file's
 * current owner among the known directory users and goes on only when that owner is the given
 * user. Before transferring ownership, moveFileToFilesFolder rebuilds the file's folder chain on
 * the target account's drive under a folder named after the user's login, using getFileFolders for
 * the titles and createFolder for each level. The target account, its drive, the directory and the
 * user list all come from static accessors on GdriveChangeOwner.
 */
package com.elneren.gdrive.assync;

import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.elneren.gdrive.GdriveChangeOwner;
import com.elneren.gdrive.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GdriveApiAsync implements Runnable {

	/**
	 * Number of attempts changeFileOwner gets from Retry: with 5, more() returns true five times.
	 */
	private static final int MAX_RETRY = 5;
	Drive service = null;
	User user = null;
	File file = null;
	String command = null;

	public GdriveApiAsync(String command, Drive service, User user, File file) {
		this.command = command;
		this.service = service;
		this.user = user;
		this.file = file;
	}

	public void run() {
		// Only the "changeFileOwner" command is handled; any other string makes the task do
		// nothing.
		switch (command) {
		case "changeFileOwner":
			Utils.log("Processing file " + file.getTitle());
			changeFileOwner(GdriveChangeOwner.getDirectory(), service, file, user);
			break;
		}

	}

	/**
	 * Instance-level synchronized locks only this task object, so it does not serialize separate
	 * tasks running on other threads.
	 */
	private synchronized void changeFileOwner(Directory directory, Drive service, File file, User user) {
		Retry retry = new Retry(MAX_RETRY, file.getTitle());
		// any exception triggers another attempt until the retries are used up
		while (retry.more()) {
			try {
				// The first permission whose role is owner is taken, and its owner is matched
				// against the cached user list rather than fetched.
				Permission ownerPermission = Utils.getFilesPermissionByRole(service, file.getId(), "owner");
				// When the owner is not among the known users, control falls to the break after
				// the try, which ends the loop without a retry.
				if (Utils.getUserByPermission(GdriveChangeOwner.getDirectory(), ownerPermission, GdriveChangeOwner.getUsers()) != null) {
					User ownerUser = Utils.getUserByPermission(GdriveChangeOwner.getDirectory(), ownerPermission, GdriveChangeOwner.getUsers());
					if (ownerUser.getId().equalsIgnoreCase(user.getId())) {
						// Reuses an existing permission for the target account, matched by email
						// or display name, so a second grant is not inserted.
						Permission newOwnerPermission = getFilesPermission(service, file.getId());
						// Without one, the target is first added as a writer and promoted below;
						// the domain is the part of the target address after the first '@'.
						if (newOwnerPermission == null) {
							newOwnerPermission = new Permission();
							newOwnerPermission.setRole("writer");
							newOwnerPermission.setType("user");
							newOwnerPermission.setValue(GdriveChangeOwner.getfileOwner());
							newOwnerPermission.setDomain(GdriveChangeOwner.getfileOwner().split("@")[1]);
							newOwnerPermission = service.permissions().insert(file.getId(), newOwnerPermission).execute();
						}
						// A permission that already has the owner role ends the loop with nothing
						// changed.
						if (newOwnerPermission.getRole().equalsIgnoreCase("owner") == false) {
							// The move runs before the transfer: if it throws, the catch starts
							// the whole sequence over and ownership is not changed on that
							// attempt.
							Utils.log("Changing owner of " + file.getTitle() + " to " + GdriveChangeOwner.getfileOwner());
							// move this file to 'files' folder
							moveFileToFilesFolder(file, user, getFileFolders(service, file));
							newOwnerPermission.setRole("owner");
							// The existing permission object is sent back with its role set to
							// owner, and transferOwnership is set on the request.
							Drive.Permissions.Update update = service.permissions().update(file.getId(), newOwnerPermission.getId(), newOwnerPermission);
							update.setTransferOwnership(true);
							update.execute();
							if (Utils.isFileSensitive(file)) {
								Utils.log("contains sensative data");
								// For files with a listed sensitive extension, editors lose the
								// right to reshare; the whole local File metadata is sent with
								// this update.
								file.setWritersCanShare(false);
								service.files().update(file.getId(), file).execute();
								Utils.log("disabled Editors from sharing");
							}

							Utils.log("Done: " + file.getTitle());
							break;
						} else {
							Utils.log("already owned by files");
							break;
						}
					} else {
						Utils.log("Owned by: " + ownerUser.getPrimaryEmail() + ". Skipped");
						break;
					}
				}
			} catch (Exception e) {
				// Any exception is logged and the loop asks Retry for another attempt, and Retry
				// waits longer before each one.
				Utils.log(e.toString());
				continue;
			}
			// Reached only when the owner lookup returned null.
			break;
		}
	}

	/**
	 * Collects ancestor folder titles, outermost first: a file in B inside A gives [..., "A",
	 * "B"]. The drive's root folder is left out. With several parents, their chains are added
	 * one after another. A failed folder fetch is thrown, and any other failure returns what was
	 * gathered so far.
	 */
	private synchronized List<String> getFileFolders(Drive service, File file) throws IOException {
		List<String> locations = new ArrayList<String>();
		try {
			for (ParentReference parent : file.getParents()) {
				File parentFolder = service.files().get(parent.getId()).execute();
				// Ancestors are added before the parent's own title, which gives the
				// outermost-first order.
				locations.addAll(getFileFolders(service, parentFolder));
				// Root is detected on the reference, not the fetched folder, so the root folder's
				// own title is never added.
				if (parent.getIsRoot() == false) {
					locations.add(parentFolder.getTitle());
				}
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {

		}

		return locations;
	}

	private static Permission getFilesPermission(Drive service, String fileId) throws IOException {
		for (Permission permission : service.permissions().list(fileId).execute().getItems()) {
			// The tests group as (email match) or (name match), because && binds tighter than ||,
			// so a permission with no email can still match by name.
			if (permission.getEmailAddress() != null && permission.getEmailAddress().equalsIgnoreCase(GdriveChangeOwner.getfileOwner())
					|| permission.getName() != null && permission.getName().equalsIgnoreCase(GdriveChangeOwner.getfileOwnerName())) {
				return permission;
			}
		}
		return null;
	}

	private synchronized boolean isFileInRoot(File file) {
		// A file can have several parents; true when any of them is flagged as root.
		for (ParentReference parent : file.getParents()) {
			if (parent.getIsRoot()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Static synchronized locks the class, so lookups and inserts from every task in this process
	 * run one at a time and two tasks cannot both miss and create the same folder name.
	 */
	private static synchronized File createFolder(Drive service, String folderName, ParentReference parent) throws IOException {
		File folder = null;
		try {
			// Backslashes are escaped before quotes; in the other order the backslash added in
			// front of a quote would be doubled. A title it's becomes it\'s in the query.
			String escapedName = folderName.replace("\\", "\\\\").replace("'", "\\'");
			// Matches any folder with this title visible to the drive, whatever its parent, and
			// takes the first result; parent is used only when nothing is found.
			folder = service.files().list().setQ(" mimeType='application/vnd.google-apps.folder' and title='" + escapedName + "'").execute().getItems().get(0);
		} catch (Exception ex) {
			folder = new File();
			folder.setTitle(folderName);
			if (parent != null) {
				folder.setParents(Lists.newArrayList(parent));
			}
			folder.setMimeType("application/vnd.google-apps.folder");
			folder = service.files().insert(folder).execute();
			Utils.log("created folder " + folderName);
		}
		return folder;
	}

	private synchronized void moveFileToFilesFolder(File file, User user, List<String> folders) throws IOException {
		// check if currently its in root, then create username and subfolders
		File fileRevised = GdriveChangeOwner.getFilesDrive().files().get(file.getId()).execute();
		if (fileRevised != null) {
			if (fileRevised.getParents() == null || fileRevised.getParents().size() == 0 || fileRevised.getParents().get(0).getIsRoot()) {
				File userNameFolder = createFolder(GdriveChangeOwner.getFilesDrive(), GdriveChangeOwner.getUserLoginId(user), null);
				ParentReference parent = null;
				// A user folder with no parents is attached to the root.
				if (userNameFolder.getParents().size() == 0) {
					parent = new ParentReference();
					// move it to root
					parent.setId("root");
					GdriveChangeOwner.getFilesDrive().parents().insert(userNameFolder.getId(), parent).execute();
					Utils.log("moved " + userNameFolder.getTitle() + " to Root");
				}

				for (String folder_name : folders) {
					// Each level is prefixed with the login and a colon, so for login jdoe a file
					// in A/B ends up in jdoe, jdoe:A, jdoe:B. Because createFolder looks folders
					// up by title alone, the prefix keeps one user's A apart from another's.
					folder_name = GdriveChangeOwner.getUserLoginId(user) + ":" + folder_name;
					String parentName = userNameFolder.getTitle();
					parent = new ParentReference();
					parent.setId(userNameFolder.getId());
					// userNameFolder acts as the cursor: after the loop it holds the deepest
					// folder, which becomes the file's new parent.
					userNameFolder = createFolder(GdriveChangeOwner.getFilesDrive(), folder_name, parent);
					Utils.log("moved " + folder_name + " to " + parentName);
				}
				parent = new ParentReference();
				parent.setId(userNameFolder.getId());
				GdriveChangeOwner.getFilesDrive().parents().insert(file.getId(), parent).execute();
				// The file is fetched again because the insert added a parent. Root is removed
				// only when another parent now exists, so the file is never left without parents.
				fileRevised = GdriveChangeOwner.getFilesDrive().files().get(file.getId()).execute();
				// check if its still in root
				if (fileRevised.getParents().size() > 1) {
					// remove the file from root
					if (isFileInRoot(fileRevised)) {
						GdriveChangeOwner.getFilesDrive().parents().delete(file.getId(), getRootParent(fileRevised).getId()).execute();
						Utils.log("removing " + file.getTitle() + " from Root");
					}

				}
			}
		}
	}

	private synchronized ParentReference getRootParent(File file) {
		for (ParentReference parent : file.getParents()) {
			if (parent.getIsRoot()) {
				return parent;
			}
		}
		return null;
	}

}
