/*
 * True only while external storage is mounted with write access; a read-only mount gives false.
 */
package com.mivorio.dev137436.app246764;

import android.os.Environment;

final class StorageUtils
{
    private StorageUtils()
    {
    }

    static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
