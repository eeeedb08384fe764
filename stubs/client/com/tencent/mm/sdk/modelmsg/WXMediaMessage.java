// Stand-in for the WeChat Open SDK's shared message (com.tencent.mm.sdk.modelmsg.WXMediaMessage): a title,
// description, thumbnail bytes and the shared object.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    /**
     * Empty here; the SDK's IMediaObject declares serialize, unserialize, type and checkArgs.
     */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
