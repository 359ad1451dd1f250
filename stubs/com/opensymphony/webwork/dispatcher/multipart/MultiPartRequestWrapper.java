package com.opensymphony.webwork.dispatcher.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

/**
 * Stand-in of WebWork's multipart request for running the plug-in without Confluence: each uploaded
 * file part is saved to a temporary file.
 */
public class MultiPartRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, File> files = new HashMap<>();

    /** Reads a multipart/form-data request (Servlet 3.1 parts) and saves its file parts. */
    public MultiPartRequestWrapper(HttpServletRequest request) throws IOException, ServletException {
        super(request);
        for (Part part : request.getParts()) {
            String fileName = part.getSubmittedFileName();
            if (fileName == null || fileName.isEmpty()) {
                continue;
            }
            File file = File.createTempFile("upload", ".tmp");
            file.deleteOnExit();
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            files.put(part.getName(), file);
        }
    }

    /** The saved file of that form field, or null. */
    public File getFile(String fieldName) {
        return files.get(fieldName);
    }
}
