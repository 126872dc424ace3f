package quabedex.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import quabedex.base.misc.FileUtils;

/**
 * Proxy for file access.
 * 
 *
 */
final class FileStore {

    /** base path */
    private String basePath;

    /**
     * Constructur
     * 
     * @param path
     *            base
     */
    FileStore(final String path) {
        // The path is stored as given and every method joins it to subpaths with "/".
        basePath = path;
    }

    /**
     * resolves a file path
     * 
     * @param subPath
     *            relative subpath
     * @return full path
     */
    public final String resolvePath(final String subPath) {
        // Paths are always joined with a forward slash; java.io.File accepts this on every
        // platform.
        return basePath + "/" + subPath;
    }

    /**
     * @param subDir
     *            target directory
     * @return List of files
     */
    public final LineBuffer listOrCreateDir(final String subDir) {
        LineBuffer result = new LineBuffer();
        String fullPath = basePath + "/" + subDir;
        File dir = new File(fullPath);
        // An existing directory yields its entry names; a missing one is created and an empty
        // buffer is returned. mkdir creates only the last path level.
        if (dir.exists()) {
            String[] files = dir.list();
            result = new LineBuffer(files);
        } else {
            /** create new directory */
            dir.mkdir();
        }
        return result;
    }

    /**
     * Copies a file into the backup folder
     * 
     * @param targetDir
     *            source directory
     * @param filename
     *            original file
     * @return <code>true</code> if successfull
     */
    private boolean backupFile(final String targetDir,
        final String filename) {
        boolean success = false;
        File file = new File(basePath + "/" + targetDir + "/" + filename);
        if (file.exists()) {
            // Backups carry a second-resolution prefix, so two backups of the same file within one
            // second get the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File backupDir = new File(basePath + "/" + targetDir + "/backup/");

            File backupFile = new File(basePath + "/" + targetDir
                + "/backup/" + timeStamp + "_" + filename);
            if (!backupDir.exists()) {
                backupDir.mkdir();
            }
            try {
                FileUtils.copyFile(file, backupFile);
                // The original is removed after copying, so success only reports whether the copy
                // exists.
                file.delete();
                success = backupFile.exists();
            } catch (IOException e) {
            }
        }
        return success;
    }

    /**
     * Writes a file
     * 
     * @param targetDir
     *            directory
     * @param filename
     *            file name
     * @param result
     *            content
     */
    public final void writeFile(final String targetDir,
        final String filename, final byte[] result) {
        File file = new File(basePath + "/" + targetDir + "/" + filename);
        if (file.exists()) {
            // Existing content is moved to a timestamped copy in backup/ first; the write below
            // goes ahead even if that backup fails.
            backupFile(targetDir, filename);
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(result);
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * delete directory including all subfolders
     * 
     * @param targetDir
     *            path
     */
    public final void deleteDir(final String targetDir) {
        String fullPath = basePath + "/" + targetDir;
        // Removes the directory together with everything below it.
        AesDecryptAction.deleteRecursively(fullPath);
    }
}
