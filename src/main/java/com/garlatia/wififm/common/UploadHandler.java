package com.garlatia.wififm.common;

import org.eclipse.jetty.server.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Saves each file of a multipart POST in the folder named by its "path" field.
 */
public class UploadHandler extends HttpServlet {
    private final FileResourceHandler files;
    private String errorMessage;

    public UploadHandler(FileResourceHandler files) {
        this.files = files;
    }

    /**
     * @param errorMessage the text answered with status 500 when a file cannot be saved
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        // The servlet is registered without a multipart config, so the request gets one here.
        req.setAttribute(Request.MULTIPART_CONFIG_ELEMENT,
                new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        File folder = files.resolve(req.getParameter("path"));
        try {
            for (Part part : req.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    File target = new File(folder, new File(part.getSubmittedFileName()).getName());
                    try (InputStream in = part.getInputStream()) {
                        StreamCopier.copy(in, new FileOutputStream(target));
                    }
                }
            }
        } catch (IOException e) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("text/plain;charset=utf-8");
            resp.getWriter().print(errorMessage);
        }
    }
}
