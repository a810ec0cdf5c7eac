// Stand-in for the Umeng share SDK's image media (com.umeng.socialize.media.UMImage), which is not
// served. Nothing is sent anywhere, so the image is not loaded.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String imageUrl) {
    }
}
