// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.io.File;

public class Asset extends Element {

    private String _mime;
    private String _path;
    private String _description;
    private String _fileAlias;

    public Asset() {
    }

    public Asset(String name, File file, String description) {
        setName(name);
        update(null, file).setDescription(description);
    }

    public Asset update(String mime, File file) {
        _mime = mime;
        _path = file.getPath();
        return this;
    }

    public Asset setDescription(String description) {
        _description = description;
        return this;
    }

    public Asset setFileAlias(String fileAlias) {
        _fileAlias = fileAlias;
        return this;
    }

    public File getFile() {
        return new File(_path);
    }
}
