package com.syvovel.teamx.Storysaver;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric's legacy ImageDecoder has no shadow for the file-descriptor entry that SDK 35 takes for
 * ImageView.setImageURI(file://...), which then gets a null decoder; this reads the descriptor as a stream.
 */
@Implements(ImageDecoder.class)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
        return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
    }
}
