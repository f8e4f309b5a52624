/*
 * Describes one browser entry, whatever its source, as a path with a scheme, a display name, a
 * directory flag and a size, and is Serializable so lists of it can be passed whole. The private
 * constructor leaves creation to four static factories, each building the path in its own form.
 */
package com.hm.randomslideshow;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileItem implements Serializable {
    private static final long serialVersionUID = 1;
    public String path;     //complete path name/uri
    public String name;     //name without the path
    public boolean isDir;
    public long size;


    private FileItem() {
    }

    /**
     * Size is the byte length for files and the child count for directories; if listFiles returns
     * null, the NullPointerException is swallowed and size stays 0.
     */
    static FileItem fromLocalFS(String absPath, boolean isDir){
        FileItem f = new FileItem();
        f.path = "file://" + absPath;
        f.isDir = isDir;
        File file = new File(absPath);
        f.name = file.getName();
        f.size = 0;
        if (file.exists()){
            if (!isDir){
                try {
                    f.size = file.length();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                try {
                    f.size = file.listFiles().length;
                } catch (Exception ignored) {
                }
            }
        }

        return f;
    }

    static FileItem fromSmb(String path, boolean isDir, long size){
        FileItem f = new FileItem();
        f.path = "smb://" + path;
        f.name = Utils.fileName(path);
        f.isDir = isDir;
        f.size = size;
        return f;
    }

    static FileItem fromContent(Uri uri, String displayName, String parent, boolean isDir, long size, boolean isVideo){
        FileItem f = new FileItem();
        if (isDir){
            if (isVideo){
                f.path = "vid://vid/" + parent;
            }else{
                f.path = "img://img/" + parent;
            }
        }else {
            f.path = uri.toString();
        }
        f.name = displayName;
        f.isDir = isDir;
        f.size = size;
        return f;
    }

    static FileItem fromDocument(DocumentFile doc){
        FileItem f = new FileItem();
        f.name = doc.getName();
        f.path = doc.getUri().toString();
        try {
            // Decodes percent escapes in the whole URI string; UTF-8 is always supported, so the
            // catch never runs.
            f.path = URLDecoder.decode(f.path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        f.isDir = doc.isDirectory();
        f.size = f.isDir ? 0 : doc.length();
        return f;
    }
}
