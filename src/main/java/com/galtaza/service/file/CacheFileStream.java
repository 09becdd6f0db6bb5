package com.galtaza.service.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * A stream over one file of the file cache, which the cache hands out.
 */
public class CacheFileStream extends FileInputStream {

    public FileCache fileCache;

    public CacheFileStream(File file) throws FileNotFoundException {
        super(file);
    }

    public CacheFileStream(String path) throws FileNotFoundException {
        super(path);
    }
}
