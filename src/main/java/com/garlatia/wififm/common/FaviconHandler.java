/*
 * Serves the web page's static files. A request for /favicon.ico gets the launcher icon as PNG.
 * Any other path is opened from the app's assets, with the leading slash removed and "/" mapped to
 * index.html. The content type comes from the servlet context's MIME map, and a missing asset
 * answers 404.
 */
package com.garlatia.wififm.common;

import android.content.Context;

import com.garlatia.wififm.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers /favicon.ico with the launcher icon, and every other path with the file of that name
 * in the app's assets, "/" being index.html.
 */
public class FaviconHandler extends HttpServlet {
    private final Context context;

    public FaviconHandler(Context context) {
        this.context = context;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        boolean favicon = "/favicon.ico".equals(req.getServletPath());
        // For example "/" opens asset "index.html" and "/css/a.css" opens "css/a.css". For the
        // favicon, name is never opened and never used for the type.
        String name = "/".equals(req.getPathInfo()) ? "index.html" : req.getPathInfo();
        try (InputStream in = favicon
                ? context.getResources().openRawResource(R.mipmap.ic_launcher)
                : context.getAssets().open(name.replaceFirst("^/", ""))) {
            resp.setContentType(favicon ? "image/png" : getServletContext().getMimeType(name));
            // StreamCopier closes the response stream, and the try block closes the input.
            StreamCopier.copy(in, resp.getOutputStream());
        } catch (FileNotFoundException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
