// Stand-in for the Facebook SDK's ShareLinkContent: nothing reads the link back.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

    public static class Builder {
        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
