/*
 * Implements IFileDeleter by deleting immediately, so callers of either method never receive an
 * IOException.
 */
package org.evdevia.util.aop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes files at once; a failure is logged and not thrown.
 */
public class FileDeleter implements IFileDeleter {
    private final static Logger log = LoggerFactory.getLogger(FileDeleter.class);

    public void deleteFile( Path file) {
        try {
            // A file that is already gone is not an error here.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.error("Could not delete file [" + file + "]", e);
        }
    }

    public void rmdirRecursive( Path dir) {
        try {
            // Commons IO deletes the contents before the directory and returns quietly if the
            // directory is missing.
            FileUtils.deleteDirectory(dir.toFile());
        } catch (IOException e) {
            log.error("Could not delete directory [" + dir + "]", e);
        }
    }
}
