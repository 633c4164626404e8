// Stand-in for Firebase Cloud Storage (not served here): a path in the local
// storage folder; putFile copies the file's bytes there, getDownloadUrl gives the copy's file Uri.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each reference maps to a file under the local root; unlike Firebase, putFile copies on the
 * calling thread and returns a task that is already complete, so listeners added afterwards still
 * fire.
 */
public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String p = (path.isEmpty() ? "" : path + "/") + pathString;
        return new StorageReference(root, p.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        File target = new File(root, path);
        try {
            target.getParentFile().mkdirs();
            InputStream in = "file".equals(uri.getScheme())
                    ? new FileInputStream(uri.getPath())
                    : FirebaseStorage.appContext().getContentResolver().openInputStream(uri);
            if (in == null) throw new FileNotFoundException("Cannot read " + uri);
            try (InputStream src = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                for (int n; (n = src.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            task.source.setResult(new UploadTask.TaskSnapshot());
        } catch (Exception e) {
            target.delete();
            task.source.setException(e);
        }
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        File file = new File(root, path);
        return file.isFile()
                ? Tasks.forResult(Uri.fromFile(file))
                : Tasks.forException(new Exception("Object does not exist at location."));
    }
}
