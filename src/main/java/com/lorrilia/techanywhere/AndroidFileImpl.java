/*
 * Wraps java.io.File operations behind the AndroidFile interface to read, write, copy, delete and
 * measure files and folders given as path strings. The recursive folder methods walk a tree by
 * calling back into the single-level helpers for copying, deleting and listing. The class keeps no
 * fields, so calls share no state and can be made in any order. Text is turned into bytes with the
 * platform default charset.
 */
package com.lorrilia.techanywhere;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AndroidFileImpl implements AndroidFile {

    @Override
    public boolean appendToFile(String fileName, String string) throws Exception {
        // r is never changed, so the method returns true whenever the write finishes; I/O failures
        // reach the caller as exceptions.
        boolean r = true;
        File file = new File(fileName);

        // The true flag appends to existing content, and a missing file is created.
        FileOutputStream fos = new FileOutputStream(file, true);
        fos.write(string.getBytes());
        fos.close();

        return r;
    }

    @Override
    public boolean isFolder(String path) {
        File file = new File(path);
        return file.isDirectory();
    }

    @Override
    public boolean isFile(String path) {
        // Any path that is not a directory counts as a file, including a path that does not exist.
        return !this.isFolder(path);
    }

    @Override
    public boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    @Override
    public String getFileContents(String fileName) throws Exception {
        File file = new File(fileName);
        FileInputStream fis = new FileInputStream(file);

        StringBuffer fileContent = new StringBuffer("");
        int ch;
        // Reads one byte at a time and casts each to a char, so every byte becomes one char and
        // multi-byte characters are not decoded together.
        while ((ch = fis.read()) != -1) {
            fileContent.append((char) ch);
        }

        fis.close();

        return fileContent.toString();
    }

    @Override
    public byte[] getBytesFromFile(String filePath) throws IOException {
        File file = new File(filePath);
        FileInputStream fis = new FileInputStream(file);
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so offset advances until the buffer is full or
        // the stream ends; for a 10-byte file, reads of 6 and then 4 bytes bring offset to 10.
        while (offset < bytes.length && (numRead = fis.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }
        // The stream ended before the buffer was full, for example because the file shrank after
        // its length was taken.
        if (offset < bytes.length) {
            fis.close();
            throw new IOException("Could not completely read file " + file.getName());
        }
        fis.close();
        return bytes;
    }

    @Override
    public boolean writeToFile(String fileName, String string) throws Exception {
        boolean r = true;
        File file = new File(fileName);

        // Without the append flag the file is truncated before writing.
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(string.getBytes());
        fos.close();

        return r;
    }

    @Override
    public String getSandbox() {
        // The trailing slash lets callers append a file name directly.
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    @Override
    public boolean createDirectory(String dir) {
        File f = new File(dir);

        // mkdirs also creates missing parents and returns false if the directory already exists.
        boolean r = f.mkdirs();

        return r;
    }

    @Override
    public boolean copyFolder(String dir, String dest, boolean overWrite) throws Exception {

        File f = new File(dir);
        File d = new File(dest);
        if (!d.exists()) {
            d.mkdirs();
        }
        File[] fs = f.listFiles();
        for (int i = 0; i < fs.length; i++) {
            File x = fs[i];
            boolean r;
            if (x.isDirectory()) {
                // Each child is copied to the same name under dest; the first false stops the walk
                // and leaves the entries already copied in place.
                r = this.copyFolder(x.getAbsolutePath(), d.getAbsolutePath() + File.separator + x.getName(), overWrite);
                if (!r) {
                    return false;
                }
            } else {
                r = this.copyFile(x.getAbsolutePath(), d.getAbsolutePath() + File.separator + x.getName(), overWrite);
                if (!r) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean copyFile(String file, String dest, boolean overWrite) throws Exception {
        boolean r = true;

        File f = new File(file);
        File d = new File(dest);
        // An existing destination is skipped but still reported as success.
        if (!overWrite && d.exists()) {
            return r;
        }

        InputStream in = new FileInputStream(f);
        try {
            OutputStream out = new FileOutputStream(d);
            try {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks; the nested finally blocks close the output before
                // the input.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return r;
    }

    @Override
    public boolean copyFile(InputStream in, String dest, boolean overWrite) throws Exception {

        File d = new File(dest);
        // The parent folder is the absolute path cut at its last "/", so "/sdcard/a/b.txt" gives
        // "/sdcard/a", and it is created before the overwrite check.
        File dest_folder = new File(d.getAbsolutePath().substring(0, d.getAbsolutePath().lastIndexOf("/")));
        dest_folder.mkdirs();
        if (!overWrite && d.exists()) {
            return true;
        }

        OutputStream out = new FileOutputStream(d);
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // The caller's stream is closed here, so it cannot be reused after the copy.
            in.close();
            out.close();
        }
        return true;
    }

    @Override
    public boolean deleteFile(String file) {
        boolean r;

        File f = new File(file);

        r = f.delete();

        return r;
    }

    @Override
    public boolean deleteFolder(String folderPath) {
        // File.delete removes only empty directories, so this returns false for a folder that
        // still holds entries.
        return this.deleteFile(folderPath);
    }

    @Override
    public boolean deleteFolderWithFilesInside(String folderPath) throws Exception {
        boolean r = true;
        ArrayList<String> list = this.getFolderFiles(folderPath);
        for (int i = 0; i < list.size(); i++) {
            if (this.isFolder(list.get(i))) {
                // The recursive call comes before "&& r" so that a failure on an earlier entry
                // does not skip the later deletions.
                r = this.deleteFolderWithFilesInside(list.get(i)) && r;
            } else {
                r = this.deleteFile(list.get(i)) && r;
            }
        }
        // The folder is removed last, after it has been emptied.
        r = this.deleteFile(folderPath) && r;

        return r;
    }

    // Deletes everything inside the folder but keeps the folder itself.
    @Override
    public boolean deleteFolderWithFilesInside2(String folderPath) throws Exception {
        boolean r = true;
        ArrayList<String> list = this.getFolderFiles(folderPath);
        for (int i = 0; i < list.size(); i++) {
            if (this.isFolder(list.get(i))) {
                r = this.deleteFolderWithFilesInside(list.get(i)) && r;
            } else {
                r = this.deleteFile(list.get(i)) && r;
            }
        }

        return r;
    }

    @Override
    public long getFileSize(String file) {

        long r;

        File f = new File(file);

        // length returns 0 for a missing file.
        r = f.length();

        return r;
    }

    @Override
    public ArrayList<String> getFolderFiles(String dir) throws Exception {
        ArrayList<String> r = new ArrayList<String>();

        File f = new File(dir);
        if (!f.exists()) {
            return r;
        }
        File[] fs = f.listFiles();
        // listFiles gives null when the path is not a directory or cannot be read, which yields an
        // empty list.
        if (fs == null) {
            return r;
        }
        for (int i = 0; i < fs.length; i++) {
            r.add(fs[i].getAbsolutePath());
        }

        return r;
    }

    @Override
    public long getDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        // A file, missing path or unreadable folder adds nothing; folders are summed by recursing
        // into them.
        if (files == null) {
            return size;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) size += this.getDirectorySize(files[i]);
            else size += files[i].length();
        }
        return size;
    }


}
