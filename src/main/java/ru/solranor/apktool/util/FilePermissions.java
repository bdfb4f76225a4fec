/*
 * Reads the POSIX attributes of one file in load, without following a link, and keeps four strings
 * for the getters, which return null until a load succeeds.
 */
package ru.solranor.apktool.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * POSIX permissions, owner and group of one file, read by load.
 */
public class FilePermissions {

    private final File file;

    private String permissions;

    private String mode;

    private String owner;

    private String group;

    public FilePermissions(File file) {
        this.file = file;
    }

    /**
     * False when the file system gives no POSIX attributes for the file.
     */
    public boolean load() {
        try {
            // NOFOLLOW_LINKS makes a symbolic link report its own attributes.
            PosixFileAttributes attrs = Files.readAttributes(file.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            int bits = 0;
            for (PosixFilePermission permission : attrs.permissions()) {
                // The enum runs from OWNER_READ to OTHERS_EXECUTE, the highest bit first.
                bits |= 0400 >> permission.ordinal();
            }
            // Only folders and links get their own type letter; every other kind shows "-".
            permissions = (attrs.isDirectory() ? "d" : attrs.isSymbolicLink() ? "l" : "-") + PosixFilePermissions.toString(attrs.permissions());
            // For example OWNER_READ (ordinal 0) adds 0400 and OTHERS_EXECUTE (ordinal 8) adds 01,
            // so rw-r--r-- gives 0644 and prints "644".
            mode = String.format("%03o", bits);
            owner = attrs.owner().getName();
            group = attrs.group().getName();
            return true;
        } catch (Exception e) {
            // On failure the fields keep their earlier values.
            return false;
        }
    }

    /**
     * For example "-rw-r--r--".
     */
    public String getPermissions() {
        return permissions;
    }

    /**
     * The octal mode, for example "644".
     */
    public String getMode() {
        return mode;
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

}
