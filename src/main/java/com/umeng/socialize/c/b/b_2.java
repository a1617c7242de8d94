/*
 * Finds a writable cache folder, creates fresh image files in it and reads files back into byte
 * arrays. One shared instance is created when the class loads, and its constructor records the app
 * cache directory path. c uses the app's external files directory on API 29 and above and the
 * external storage root below that; otherwise it falls back to the recorded path or a default
 * string, and it creates a cache subfolder if none exists. b puts a time-based name from d into
 * that folder, replacing any existing file, and a(File) copies a file into memory in 4096-byte
 * chunks.
 */
package com.umeng.socialize.c.b;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.umeng.socialize.utils.ContextUtil;
import com.umeng.socialize.utils.DefaultClass;
import com.umeng.socialize.utils.SLog;
import com.umeng.socialize.utils.SocializeUtils;
import com.umeng.socialize.utils.UmengText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class b_2 {
    private static b_2 b = new b_2();
    /**
     * Stays empty if the canonical path lookup fails, which sends c to the default-string branch.
     */
    private String a = "";

    public static b_2 a() {
        return b == null ? new b_2() : b;
    }

    private b_2() {
        try {
            this.a = ContextUtil.getContext().getCacheDir().getCanonicalPath();
        } catch (IOException e) {
            SLog.error(e);
        }
    }

    public File b() {
        try {
            File file = new File(c(), d());
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            return file;
        } catch (Throwable e) {
            // Checked exceptions leave through rethrow$ unchanged, so callers receive the original
            // exception.
            throw rethrow$(e);
        }
    }

    public File c() {
        File file;
        try {
            String path;
            if (Build.VERSION.SDK_INT >= 29) {
                path = ContextUtil.getContext().getExternalFilesDir(null).getPath();
            } else if (Environment.getExternalStorageDirectory() != null && !TextUtils.isEmpty(Environment.getExternalStorageDirectory().getCanonicalPath())) {
                path = Environment.getExternalStorageDirectory().getCanonicalPath();
            } else if (TextUtils.isEmpty(this.a)) {
                path = DefaultClass.getString();
                SLog.E(UmengText.CACHE.SD_NOT_FOUNT);
            } else {
                path = this.a;
                SLog.E(UmengText.CACHE.SD_NOT_FOUNT);
            }
            file = new File(path + "/umeng_cache/");
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    public String d() {
        StringBuilder sb = new StringBuilder();
        // The name is a hex digest of the current millisecond time, so calls within the same
        // millisecond produce the same name.
        sb.append(SocializeUtils.hexdigest(String.valueOf(System.currentTimeMillis())));
        sb.append(".jpg");
        return sb.toString();
    }

    public byte[] a(File file) {
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] byteArray;
        try {
            inputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byteArray = byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            try {
                SLog.error(UmengText.IMAGE.READ_IMAGE_ERROR, th);
                return DefaultClass.getBytes();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                } catch (IOException e) {
                    SLog.error(UmengText.IMAGE.CLOSE, e);
                }
            }
        }
        try {
            inputStream.close();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            SLog.error(UmengText.IMAGE.CLOSE, e);
        }
        return byteArray;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass at runtime, and the RuntimeException
        // return type lets callers write throw so the compiler sees the method end.
        throw (T) thrown;
    }
}
