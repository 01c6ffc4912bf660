package org.evdevia.util.aop;

import java.nio.file.Path;

/**
 * Deletes the files and temporary directories that the OOo-file-engine leaves behind.
 */
public interface IFileDeleter {

    /**
     * Delete a single file, if it exists.
     */
    public void deleteFile( Path file);

    /**
     * Delete a directory with everything it holds.
     */
    public void rmdirRecursive( Path dir);
}
