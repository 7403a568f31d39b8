/*
 * Stand-in for androidx.core's FileProvider, which no registry here serves. It only gives the
 * content URI under which the app offers one of its own files: the given authority and the
 * file's path.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getPath()).build();
    }
}
