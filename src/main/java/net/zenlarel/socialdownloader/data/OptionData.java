/*
 * Describes one media item found on a page: the link it was fetched from, an optional
 * high-resolution link, a user agent, an extension, a size and a derived file name. The
 * constructors set the fields and then compute fileName once from getMediaUrl, which prefers
 * highResURL over fetchedUrl. Equality and hashing rest on fetchedUrl alone. The object moves
 * between Android components as a Parcelable whose field order is fixed by writeToParcel and the
 * Parcel constructor.
 */
package net.zenlarel.socialdownloader.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import net.zenlarel.socialdownloader.ToolKt;
import net.zenlarel.socialdownloader.Tools;

public class OptionData implements Parcelable {

    public final String fetchedUrl;
    public String highResURL;
    public String userAgent;
    public String extension;
    public Long size;
    /**
     * Stamped with the wall-clock time at construction; the Parcel constructor overwrites it with
     * the sender's value.
     */
    public long time = System.currentTimeMillis();
    public boolean isDestroyed;
    public final String fileName;

    public OptionData(String pageUrl, String fetchedUrl) {
        this(pageUrl, fetchedUrl, null);
    }

    public OptionData(String pageUrl, String fetchedUrl, String userAgent) {
        this.fetchedUrl = fetchedUrl;
        this.userAgent = userAgent;
        // Must run before createFileName: getMediaUrl prefers highResURL, so anything this call
        // sets there decides the file name.
        ToolKt.DataProcessors.INSTANCE.findHDLinkIfAvailable(this);
        fileName = createFileName();
    }

    public OptionData(String pageUrl, String fetchedUrl, String extension, long size, String link) {
        this.fetchedUrl = fetchedUrl;
        this.extension = extension;
        this.size = size;
        fileName = createFileName();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side alone
     * scrambles every field after the change.
     */
    protected OptionData(Parcel in) {
        fetchedUrl = in.readString();
        highResURL = in.readString();
        userAgent = in.readString();
        extension = in.readString();
        size = (Long) in.readValue(Long.class.getClassLoader());
        time = in.readLong();
        isDestroyed = in.readByte() != 0;
        fileName = in.readString();
    }

    /**
     * Takes the last path segment of the media URL and appends "." plus the extension ("bin" when
     * none) unless already present. For example, a segment "my photo" with extension "jpg" becomes
     * "my photo.jpg", then "my_photo.jpg". "clip.mp4" with no extension becomes "clip.mp4.bin". A
     * URL with no path falls back to "media".
     */
    private String createFileName() {
        String name = Uri.parse(getMediaUrl()).getLastPathSegment();
        String suffix = "." + (extension != null ? extension : "bin");
        if (name == null) name = "media";
        if (!name.endsWith(suffix)) name += suffix;
        // Replaces every character other than letters, digits, underscore, dot and hyphen with an
        // underscore.
        return name.replaceAll("[^\\w.\\-]", "_");
    }

    public String getMediaUrl() {
        return highResURL != null ? highResURL : fetchedUrl;
    }

    public ToolKt.Formats.FormatTypes getFormatType() {
        return ToolKt.Formats.INSTANCE.determineType(this);
    }

    public boolean isDownloaded() {
        return Tools.downloadFileExists(this);
    }

    public boolean isInHD() {
        return highResURL != null;
    }

    /**
     * Two items with the same fetchedUrl are equal even when their highResURL or size differ;
     * hashCode uses the same field to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OptionData)) return false;
        return fetchedUrl.equals(((OptionData) o).fetchedUrl);
    }

    @Override
    public int hashCode() {
        return fetchedUrl.hashCode();
    }

    @Override
    public String toString() {
        return getMediaUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fetchedUrl);
        dest.writeString(highResURL);
        dest.writeString(userAgent);
        dest.writeString(extension);
        // writeValue is used because size is a nullable Long; readValue restores null as null.
        dest.writeValue(size);
        dest.writeLong(time);
        dest.writeByte((byte) (isDestroyed ? 1 : 0));
        dest.writeString(fileName);
    }

    public static final Creator<OptionData> CREATOR = new Creator<OptionData>() {
        @Override
        public OptionData createFromParcel(Parcel in) {
            return new OptionData(in);
        }

        @Override
        public OptionData[] newArray(int size) {
            return new OptionData[size];
        }
    };
}
