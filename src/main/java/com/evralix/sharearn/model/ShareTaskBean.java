/*
 * Carries one share task, made of an id, five text or URL fields, a video URL and two integer
 * bonuses, and implements Parcelable so it can be passed in an Intent or Bundle. writeToParcel and
 * CREATOR.createFromParcel must process all nine fields in one fixed order. Because every field is
 * written, a rebuilt copy matches the original field for field.
 */
package com.evralix.sharearn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareTaskBean implements Parcelable {
    private int mId;
    private String mTitle;
    private String mSummary;
    private String mThumb;
    private String mContent;
    private String mUrlEncoded;
    private String mUrlVideo;
    private int mBonus;
    private int mBonusComplete;

    /**
     * Used only by CREATOR, which assigns each field itself.
     */
    public ShareTaskBean() {
    }

    /**
     * imgUrl becomes mThumb, strVideo becomes mUrlVideo, and nb and nbComplete become mBonus and
     * mBonusComplete. Six Strings sit side by side, so a swapped pair compiles silently.
     */
    public ShareTaskBean(int id, String title, String summary, String imgUrl,
                         String content, String urlEncoded, String strVideo, int nb, int nbComplete) {
        mId = id;
        mTitle = title;
        mSummary = summary;
        mThumb = imgUrl;
        mContent = content;
        mUrlEncoded = urlEncoded;
        mUrlVideo = strVideo;
        mBonus = nb;
        mBonusComplete = nbComplete;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel layout is an int id, six strings, then two ints. A new field must go at the same
     * position in createFromParcel, or every later read shifts onto the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mTitle);
        dest.writeString(mSummary);
        dest.writeString(mThumb);
        dest.writeString(mContent);
        dest.writeString(mUrlEncoded);
        dest.writeString(mUrlVideo);
        dest.writeInt(mBonus);
        dest.writeInt(mBonusComplete);
    }

    public static final Creator<ShareTaskBean> CREATOR = new Creator<ShareTaskBean>() {
        @Override
        public ShareTaskBean createFromParcel(Parcel source) {
            // Builds through the empty constructor and fills private fields directly, which the
            // anonymous Creator can do because it is nested in this class.
            ShareTaskBean mBean = new ShareTaskBean();
            mBean.mId = source.readInt();
            mBean.mTitle = source.readString();
            mBean.mSummary = source.readString();
            mBean.mThumb = source.readString();
            mBean.mContent = source.readString();
            mBean.mUrlEncoded = source.readString();
            mBean.mUrlVideo = source.readString();
            mBean.mBonus = source.readInt();
            mBean.mBonusComplete = source.readInt();
            return mBean;
        }

        // Called by the framework to allocate an array of the given size. Its slots start null.
        @Override
        public ShareTaskBean[] newArray(int size) {
            return new ShareTaskBean[size];
        }
    };

    public int getmId() {
        return mId;
    }

    public String getmTitle() {
        return mTitle;
    }

    public String getmSummary() {
        return mSummary;
    }

    public String getmThumb() {
        return mThumb;
    }

    public String getmContent() {
        return mContent;
    }

    public String getmUrlEncoded() {
        return mUrlEncoded;
    }

    public int getmBonus() {
        return mBonus;
    }

    public int getmBonusComplete() {
        return mBonusComplete;
    }

    public String getmUrlVideo() {
        return mUrlVideo;
    }
}
