/*
 * File helpers for the app's cache and files directories: copying streams to files, recursive
 * deletion, reading assets as text, and managing stored question-bank files named like 1.2.3.asd.
 * listVersionFiles and commitTmpFile share one name pattern. commitTmpFile renames tmp.asd to a
 * versioned name after deleting files with the same short version and, outside extended mode,
 * every other non-version file. VersionHistory loads only the files that listVersionFiles returns.
 */
package ru.caltevan.caltevan;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

abstract class FileUtils {
    static void copyStreamToCache(Context context, InputStream input, String path) {
        // path is relative to the cache directory and may name subdirectories, which are created
        // first. The input stream is closed by try-with-resources, and errors surface as
        // RuntimeException.
        File dest = new File(context.getCacheDir(), path);

        try {
            dest.getParentFile().mkdirs();
            try (InputStream in = input; OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[1024];

                int read;
                while((read = input.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Depth-first: children go before their directory, since a non-empty directory cannot be
     * deleted. For a plain file listFiles returns null, so only delete runs. Failed deletes are
     * ignored.
     */
    static void deleteRecursive(File dir) {
        File[] files = dir.listFiles();
        if(files != null) {
            for(File file : files) {
                deleteRecursive(file);
            }
        }

        dir.delete();
    }

    static void clearCache(Context context) {
        // Deletes every entry inside the cache directory but keeps the directory itself.
        File cacheDir = context.getCacheDir();
        String[] cacheContent = cacheDir.list();

        for(String path : cacheContent) {
            File file = new File(cacheDir, path);
            deleteRecursive(file);
        }


    }

    public static void deleteIfExists(File oldFile) {
        if (oldFile.exists()) {
            oldFile.delete();
        }
    }

    static ArrayList<String> listVersionFiles(Context context) {
        String[] filenames = context.getFilesDir().list();
        ArrayList<String> versionFiles = new ArrayList<>();

        for(String filename : filenames) {
            // Matches three dot-separated groups of 1 to 3 digits plus .asd, such as 1.10.200.asd,
            // but not tmp.asd or 1.2.asd. The order follows File.list and is not sorted.
            if (filename.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.asd$")) {
                versionFiles.add(filename);
            }
        }

        return versionFiles;
    }


    static long getFreeSpace(Context context) {
        // Usable bytes on the volume that holds the files directory.
        return context.getFilesDir().getUsableSpace();
    }


    static void commitTmpFile(Context context, String version) {
        File dir = context.getFilesDir();
        String[] filenames = dir.list();

        // Files whose short version equals this one are replaced, so another build of the same
        // short version is deleted before the rename.
        String targetVersion = AppUtils.shortVersion(version);

        for(String filename : filenames) {
            if (filename.equals("tmp.asd")) {
                continue;
            }

            if (filename.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.asd$")) {
                // Strips the .asd suffix, so 1.2.3.asd gives 1.2.3.
                String existingVersion = filename.substring(0, filename.lastIndexOf('.'));
                String shortVersion = AppUtils.shortVersion(existingVersion);
                if(shortVersion.equals(targetVersion)) {
                    new File(dir, filename).delete();
                }
            } else if (!AppPrefs.isExtendedMode(context)) {
                new File(dir, filename).delete();
            }
        }

        File tmpFile = new File(dir, "tmp.asd");
        File newFile = new File(dir, version + ".asd");
        // If tmp.asd is absent, only the deletions above take effect.
        if(tmpFile.exists()) {
            tmpFile.renameTo(newFile);
        }

    }

    /**
     * Lines are joined with no separators, so line breaks are lost. On an I/O error the trace is
     * printed and whatever was read so far, possibly an empty string, is returned.
     */
    static String readAsset(Context context, String assetPath) {
        StringBuilder data = new StringBuilder();

        try (InputStream is = context.getAssets().open(assetPath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {

            String line;
            while((line = reader.readLine()) != null) {
                data.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data.toString();
    }

    /**
     * The target is deleted first and then fully rewritten. Both streams are closed, on failure
     * too.
     */
    public static void copyStream(InputStream is, File result) throws IOException {
        deleteIfExists(result);
        try (InputStream in = is; OutputStream os = new FileOutputStream(result)) {
            byte[] buffer = new byte[4096];

            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }

            os.flush();
        }
    }


    private static void writeBytes(File out, byte[] buffer) {
        // append is false, so an existing file is truncated; any failure becomes a
        // RuntimeException.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out, false))) {
            os.write(buffer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes the text as UTF-8 and writes it relative to the cache directory. Unlike
     * copyStreamToCache, it creates no parent directories.
     */
    static void writeCacheFile(Context context, String content, String path) {
        File file = new File(context.getCacheDir(), path);

        try {
            writeBytes(file, content.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }

}
