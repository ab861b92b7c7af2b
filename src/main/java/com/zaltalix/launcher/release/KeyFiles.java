/*
 * Narrows the release private key file to its owner: POSIX permissions rw------- where the file
 * system has them, else an ACL that grants the owner alone full access.
 */
package com.zaltalix.launcher.release;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.List;

/** Owner-only permissions for key files. */
final class KeyFiles
{
	private KeyFiles()
	{
	}

	static void restrictToOwner(Path file) throws IOException
	{
		if (Files.getFileAttributeView(file, PosixFileAttributeView.class) != null)
		{
			Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
			return;
		}
		AclFileAttributeView acl = Files.getFileAttributeView(file, AclFileAttributeView.class);
		if (acl == null)
		{
			throw new IOException("Can't restrict " + file + " to its owner on this file system");
		}
		AclEntry owner = AclEntry.newBuilder()
			.setType(AclEntryType.ALLOW)
			.setPrincipal(acl.getOwner())
			.setPermissions(EnumSet.allOf(AclEntryPermission.class))
			.build();
		acl.setAcl(List.of(owner));
	}
}
