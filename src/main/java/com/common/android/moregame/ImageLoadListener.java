/*
 * Told of an image load's result: a location string, an index and the file on success, or the
 * exception on failure.
 */
package com.common.android.moregame;

import java.io.File;

public interface ImageLoadListener {
    void onSuccess(String where, int index, File file);

    void onFail(Exception e);
}
