/*
 * Stand-in for the OkGo HTTP client (2.x API) that the app uses under the renamed package com.obronia.okgo;
 * no registry serves it. Only the members the app calls; the real work is handed to okhttp3.
 */
package com.obronia.okgo.callback;

import com.obronia.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public abstract class FileCallback extends AbsCallback<File> {

    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    /** Saves the body into destFileDir/destFileName, reporting the progress on the main thread. */
    @Override
    public File convertSuccess(Response response) throws Exception {
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        long total = response.body().contentLength(), current = 0, start = System.currentTimeMillis();
        byte[] buffer = new byte[8192];
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                final long size = current;
                final long speed = size * 1000 / Math.max(1, System.currentTimeMillis() - start);
                OkGo.runOnMain(() -> downloadProgress(size, total, total > 0 ? size * 1f / total : 0, speed));
            }
        }
        return file;
    }
}
