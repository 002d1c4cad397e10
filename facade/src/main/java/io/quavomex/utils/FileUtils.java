package io.quavomex.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.ContentType;

/**
 * commons-io's FileUtils with the file helpers the Cockpit client needs besides.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    public static void createDirectories(String path) {
        // Creates parents too; an existing folder or a failure does not throw.
        new File(path).mkdirs();
    }

    /**
     * Writes the content as UTF-8, creating missing parent folders and replacing an existing file.
     */
    public static void dumpStringToFile(String content, String path) {
        try {
            writeStringToFile(new File(path), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Unchecked so callers need no throws clause; the IOException stays attached as the
            // cause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The content type by the file name's extension, application/octet-stream when it is unknown.
     */
    public static ContentType getContentType(String fileName) {
        // Only the name is looked at; the file is never opened.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType == null) {
            return ContentType.APPLICATION_OCTET_STREAM;
        }
        return ContentType.create(mimeType);
    }

    public static String getStreamToString(InputStream inputStream) throws IOException {
        // Reads to the end but leaves the stream open; the caller closes it.
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
}
