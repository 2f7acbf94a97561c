/*
 * Answers the file browser's REST calls, with the "path" parameter resolved under the shared
 * folder by FileResourceHandler. /list works only for a directory and returns a JSON array of each
 * entry's name, folder flag, size and modified date. /download works only for a regular file and
 * streams it as an attachment. Every other case, including a wrong kind of path, answers 404.
 * Dates use the locale tag given at construction, not the device default.
 */
package com.garlatia.wififm.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /rest/list?path=P answers the folder's entries as JSON; /rest/download?path=P the file.
 */
public class RestHandler extends HttpServlet {
    private final FileResourceHandler files;
    private final Locale locale;

    public RestHandler(FileResourceHandler files, String locale) {
        this.files = files;
        // The tag is parsed once. An unknown tag gives an undefined locale rather than an
        // exception.
        this.locale = Locale.forLanguageTag(locale);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // With no path parameter the shared folder itself is used. "/" also resolves to the
        // folder.
        File file = files.resolve(req.getParameter("path"));
        // Listing a file or downloading a folder falls through to 404, as does an unknown path
        // info.
        if ("/list".equals(req.getPathInfo()) && file.isDirectory()) {
            list(file, resp);
        } else if ("/download".equals(req.getPathInfo()) && file.isFile()) {
            // Types missing from the MIME map fall back to the generic binary type.
            String type = getServletContext().getMimeType(file.getName());
            resp.setContentType(type == null ? "application/octet-stream" : type);
            resp.setContentLengthLong(file.length());
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            try (FileInputStream in = new FileInputStream(file)) {
                // StreamCopier closes the response output, and the try closes the file.
                StreamCopier.copy(in, resp.getOutputStream());
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void list(File folder, HttpServletResponse resp) throws IOException {
        // Medium date and short time in the configured locale.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        JSONArray entries = new JSONArray();
        // listFiles gives null when the folder cannot be read, which is then treated as empty.
        File[] children = folder.listFiles();
        try {
            for (File child : children == null ? new File[0] : children) {
                entries.put(new JSONObject()
                        .put("name", child.getName())
                        .put("folder", child.isDirectory())
                        .put("size", child.length())
                        .put("modified", format.format(new Date(child.lastModified()))));
            }
        } catch (JSONException e) {
            // Wrapped so the servlet's checked signature stays IOException.
            throw new IOException(e);
        }
        resp.setContentType("application/json;charset=utf-8");
        // Printing the array writes its compact JSON text.
        resp.getWriter().print(entries);
    }
}
