/*
 * Pairs a path with its icon. The name is derived from the path on every call, and compareTo asks
 * the file system twice per comparison.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * A row of the browse tab. Folders sort before files, then names ignoring case.
 */
public class FileItem implements Comparable<FileItem> {
    private final String path;
    private final Drawable icon;

    public FileItem(String path, Drawable icon) {
        this.path = path;
        this.icon = icon;
    }

    public String getPath() {
        return path;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return new File(path).getName();
    }

    @Override
    public int compareTo(FileItem other) {
        boolean folder = new File(path).isDirectory();
        if (folder != new File(other.path).isDirectory()) {
            // Example: folder "Music" against file "a.mp3" gives -1 whatever the names; two files
            // "b.mp3" and "A.mp3" fall through to the name check, where "A.mp3" sorts first.
            return folder ? -1 : 1;
        }
        return getName().compareToIgnoreCase(other.getName());
    }
}
