/*
 * Builds a multipart/form-data POST over HttpURLConnection. addFile queues parts in order. send
 * then streams each file under its own part header, ends the body with the closing delimiter and
 * checks the status. One boundary is fixed per instance, so the Content-Type header and every part
 * of a request share it.
 */
package abbi.io.abbisdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Blocking multipart/form-data POST of files. Run it off the main thread.
 */
public class MultipartUploader {
    private static final String LINE_END = "\r\n";

    private final String url;
    private final String charset;
    /**
     * The UUID without its dashes adds 32 hex characters, so file bytes are unlikely to hold the
     * boundary line by chance.
     */
    private final String boundary = "----AbbiBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final List<FilePart> files = new ArrayList<>();

    private static class FilePart {
        final String fieldName;
        final File file;
        final String fileName;

        FilePart(String fieldName, File file, String fileName) {
            this.fieldName = fieldName;
            this.file = file;
            this.fileName = fileName;
        }
    }

    public MultipartUploader(String url, String charset) {
        this.url = url;
        this.charset = charset;
    }

    public void addFile(String fieldName, File file, String fileName) {
        // Parts go out in the order added, and no file is opened until send.
        files.add(new FilePart(fieldName, file, fileName));
    }

    /**
     * Sends the form. A response status outside 2xx throws an IOException whose message is the
     * status code alone, e.g. "400".
     */
    public void send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            for (FilePart part : files) {
                // Each part opens with the boundary line, and the blank line after its headers
                // (two CRLFs) marks where the raw file bytes begin.
                String header = "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + part.fieldName + "\"; filename=\"" + part.fileName + "\"" + LINE_END
                        + "Content-Type: application/octet-stream" + LINE_END
                        + "Content-Transfer-Encoding: binary" + LINE_END + LINE_END;
                out.write(header.getBytes(charset));
                InputStream in = new FileInputStream(part.file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                // This CRLF belongs to the next delimiter, so a part's content ends exactly at the
                // file's last byte.
                out.write(LINE_END.getBytes(charset));
            }
            // The closing delimiter ends in "--"; with no files queued, the body is only this
            // line.
            out.write(("--" + boundary + "--" + LINE_END).getBytes(charset));
            out.close();

            // The status is read only after the body is closed, because reading it completes the
            // request.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(String.valueOf(status));
            }
            Logger.debug("Multipart upload to %s done with status %s", url, status);
        } finally {
            // Also runs when a status error or an unreadable file throws.
            connection.disconnect();
        }
    }
}
