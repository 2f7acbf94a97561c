package com.garlatia.wififm.common;

import android.content.Context;

import java.io.File;
import java.net.URI;

/**
 * The shared folder, given as a path or a file: URI, and the files under it.
 */
public class FileResourceHandler {
    private final File root;

    public FileResourceHandler(Context context, String root) {
        this.root = root.startsWith("file:") ? new File(URI.create(root)) : new File(root);
    }

    /**
     * @param path relative to the shared folder; null, empty or "/" is the folder itself
     */
    public File resolve(String path) {
        return path == null ? root : new File(root, path);
    }
}
