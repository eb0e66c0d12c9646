/*
 * Unpacks one lesson's password-protected archive from app storage into the cache for display.
 * exportLection opens the archive and indexes its entries by name. It then writes the lesson page
 * as index.htm and copies the other entries next to it. openStream and readText look names up in
 * that index, so they only work after exportLection has filled it for the current archive.
 */
package ru.caltevan.caltevan;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

class LectionExtractor {

    private ZipFile archive;
    private final HashMap<String, FileHeader> entries = new HashMap<>();

    private ZipInputStream openStream(String fileName) {

        FileHeader archiveEntry = entries.get(fileName);
        if (archiveEntry == null || archiveEntry.isDirectory()) {
            return null;
        }

        try {
            return archive.getInputStream(archiveEntry);
        } catch (ZipException e) {
            throw new RuntimeException(e);
        }
    }

    private String readText(String fileName) {
        try {
            FileHeader ent = entries.get(fileName);
            ZipInputStream stream = archive.getInputStream(ent);
            // The buffer is sized from the entry's uncompressed size and filled completely, then
            // decoded with the platform default charset. A missing name also fails inside the try
            // and is rethrown unchecked.
            byte[] bytes = new byte[(int)ent.getUncompressedSize()];
            try {
                new DataInputStream(stream).readFully(bytes);
            } finally {
                stream.close();
            }
            return new String(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The archive is reopened and its entry map refilled on every call. The cache is cleared only
     * after the entry listing succeeds.
     */
    void exportLection(Context context, Lesson l) {

        // For lesson number 3 this opens lection3.asd in the app's files directory, and the page
        // inside is 3.htm at the archive root.
        String lectionFileName = String.format(Locale.ROOT, "lection%d.asd", l.number);
        File lectionFile = new File(context.getFilesDir(), lectionFileName);

        try {
            archive = new ZipFile(lectionFile);
            // archive password derived from two hashed parts
            archive.setPassword(AppUtils.sha256Hex(AppUtils.sha256Hex("ARCHIVE_KEY_PART_1") + AppUtils.sha256Hex("ARCHIVE_KEY_PART_2")));

            List allEntries = archive.getFileHeaders();
            entries.clear();
            for (Object entry : allEntries) {
                FileHeader ae = (FileHeader) entry;
                entries.put(ae.getFileName(), ae);
            }

            FileUtils.clearCache(context);

            String lectionHtml = l.number + ".htm";

            // Links with a title get an onclick that shows the title in an alert, and the
            // windows-UTF-8 charset label becomes UTF-8.
            String html = readText(lectionHtml)
                    .replace("a title=", "a onclick=\"alert(this.title)\" title=")
                    .replace("windows-UTF-8", "UTF-8");

            // On screens that are not large, big_image img tags are replaced by full-width ones
            // that keep only their src.
            FileUtils.writeCacheFile(context, !AppUtils.isLargeScreen(context)
                    ? html.replaceAll("<img class=\\\"big_image\\\"([\\w\\s\\S]*?)src=\\\"(.*?)\\\">", "<img width=100% height=auto src=\"$2\">")
                    : html, "index.htm");

            Set<String> attachments = entries.keySet();

            for (String name : attachments) {

                // The page was already written as index.htm, so it is not copied again under its
                // own name.
                if (name.equals(lectionHtml)) {
                    continue;
                }

                ZipInputStream fileStream = openStream(name);
                if (fileStream != null) {
                    FileUtils.copyStreamToCache(context, fileStream, name);
                }
            }
        } catch (Exception e) {
            // Any failure deletes the archive file from storage before rethrowing.
            lectionFile.delete();
            throw new RuntimeException(e);
        }
    }
}
