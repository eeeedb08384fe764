/*
 * Parts are appended to an in-memory stream as they are added: the boundary line, the headers, a
 * blank line, the content, then CRLF. getBody copies that stream and adds the closing boundary
 * after the copy. It can therefore be called more than once, and parts added later still appear in
 * later bodies.
 */
package com.evralix.sharearn.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data body built part by part: text parts in UTF-8 and binary (file) parts.
 */
public class MultipartEntity {

    /**
     * The boundary is time-based so it is unlikely to occur inside part content. It is fixed per
     * instance, so getContentType reports the same boundary the body uses.
     */
    private final String boundary = "----SharearnBoundary" + System.currentTimeMillis();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void addStringPart(String name, String value) {
        writePart("Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n",
                value.getBytes(StandardCharsets.UTF_8));
    }

    /** A file part named after the field, sent as application/octet-stream. */
    public void addBinaryPart(String name, byte[] data) {
        writePart("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n", data);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /** The whole body, the closing boundary included. */
    public byte[] getBody() {
        // The terminator goes into a copy, not into out, so out stays open for further parts.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(out.toByteArray(), 0, out.size());
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private void writePart(String headers, byte[] content) {
        write(out, "--" + boundary + "\r\n" + headers + "\r\n");
        out.write(content, 0, content.length);
        write(out, "\r\n");
    }

    /**
     * ByteArrayOutputStream.write(byte[], int, int) declares no IOException, so no try block is
     * needed here.
     */
    private static void write(ByteArrayOutputStream stream, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        stream.write(bytes, 0, bytes.length);
    }
}
