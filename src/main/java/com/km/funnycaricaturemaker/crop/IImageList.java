/*
 * Parcelable contract for an indexed collection of IImage items tied to a ContentResolver. Images
 * can be looked up by index, by instance or by Uri, and removed by instance or index. The
 * collection is opened with a resolver and later deactivated or closed, and checking a thumbnail
 * may throw IOException.
 */
package com.km.funnycaricaturemaker.crop;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {

    public abstract HashMap<String,String> getBucketIds();
    
    public abstract int getCount();

    public abstract boolean isEmpty();

    public abstract void open(ContentResolver cr);

    public abstract void close();

    public abstract IImage getImageForUri(Uri uri);

    public abstract IImage getImageAt(int i);

    public abstract boolean removeImage(IImage image);

    public abstract boolean removeImageAt(int i);

    public abstract int getImageIndex(IImage image);

    public abstract void deactivate();

    public abstract void checkThumbnail(int index) throws IOException;
}
