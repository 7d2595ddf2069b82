/*
 * One game file: where it lies under the game folder, the size the file list gives it and the URL
 * it is downloaded from.
 */
package com.norvavex.bronline.launcher.data;

import java.io.File;

public final class MyFile {
    public final File path;
    public final long size;
    public final String url;

    public MyFile(File path, long size, String url) {
        this.path=path;
        this.size=size;
        this.url=url;
    }
}
