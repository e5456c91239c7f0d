/*
 * Hands a file to other apps through a share chooser.
 */
package com.bralerix.cardj.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUtil {

    /**
     * Opens a share chooser for the file, handed out through the app's FileProvider.
     */
    public static void shareFile(Context context, File file) {
        // The authority must match a FileProvider declared as packageName.fileprovider, and the
        // file must lie in a path that provider exposes, or this throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "分享"));
    }
}
