/*
 * Static helpers shared across the app: finding and creating the download folder, picking
 * non-colliding file paths and keeping them inside that folder, and rebuilding an index of earlier
 * downloads from encrypted file names. It also checks connectivity, formats sizes, opens files
 * through a FileProvider and wraps getter/setter objects as animation Property instances.
 * writeToFile and getDownloadFile resolve names against getDownloadFolder, which creates the
 * folder on demand, and reject any result that isInsideFolder says escapes it. The
 * previous-downloads index is one static map that stays null until repopulatePreviousDownloads
 * fills it.
 */
package net.zenlarel.socialdownloader;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.FloatProperty;
import android.util.IntProperty;
import android.util.Log;
import android.util.Property;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

import com.downloader.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.zenlarel.socialdownloader.data.OptionData;
import net.zenlarel.socialdownloader.events.ErrorEvent;

import org.apache.commons.codec.binary.Base32;
import org.greenrobot.eventbus.EventBus;

public class Tools {

    public static String NO_TITLE = "NO_TITLE";
    /**
     * Both handlers post to the main looper; because they are separate instances, clearing one
     * handler's pending messages leaves the other's posts intact.
     */
    public static final Handler UI_THREAD = new Handler(Looper.getMainLooper());
    public static final Handler UI_THREAD_FOR_ADAPTER = new Handler(Looper.getMainLooper());

    /**
     * Repeats the animation curve three full cycles over the duration.
     */
    public static final TimeInterpolator cycleInterpolator = new CycleInterpolator(3);
    /**
     * Cubic Bezier with control points (0, 0.6) and (0.2, 1): starts fast and eases into the end
     * value.
     */
    public static final PathInterpolator interpolator = new PathInterpolator(0, 0.6f, 0.2f, 1.f);
    public static final FastOutLinearInInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
    public static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    public static final AnticipateInterpolator anticipateInterpolator = new AnticipateInterpolator();
    public static final Interpolator alphaOut = new PathInterpolator(0, 0, 0.8f, 1.0f);
    public static final Interpolator alphaIn = new PathInterpolator(0.4f, 0, 1, 1);

    private static Pattern allowedFileNameCharacters = Pattern.compile("[^a-zA-Z0-9.\\-]");
    /**
     * Resolves to the ImageDownloader subfolder of the public Downloads directory on external
     * storage; it is not created here, getDownloadFolder does that lazily.
     */
    private static File downloadFolder = new File(Environment.getExternalStorageDirectory(), new File(Environment.DIRECTORY_DOWNLOADS, "ImageDownloader").getPath());
    /**
     * Maps a decrypted source URL to every file in the download folder whose name encodes it; null
     * until repopulatePreviousDownloads runs.
     */
    private static HashMap<String, ArrayList<File>> sPreviousDownloads;
    private static String[] ytHosts = {"youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com", "gaming.youtube.com"};
    private static String[] fbHosts = {"facebook.com", "fb.com", "facebook.net", "fbcdn.net", "gaming.youtube.com"};

    public static String replaceGroup(Pattern regex, String source, int groupToReplace, String replacement) {
        return replaceGroup(regex, source, groupToReplace, 1, replacement);
    }

    /**
     * Finds the groupOccurrence-th match and splices the replacement over just that capture
     * group's span. Example: pattern (a)(b), source "abab", group 2, occurrence 2, replacement "X"
     * gives "abaX". If there are fewer matches than groupOccurrence, source is returned unchanged.
     */
    public static String replaceGroup(Pattern regex, String source, int groupToReplace, int groupOccurrence, String replacement) {
        Matcher m = regex.matcher(source);
        for (int i = 0; i < groupOccurrence; i++)
            if (!m.find()) return source; // pattern not met, may also throw an exception here
        return new StringBuilder(source).replace(m.start(groupToReplace), m.end(groupToReplace), replacement).toString();

    }

    /**
     * Writes content to <tag>.txt in the download folder, overwriting any earlier file; null or
     * empty content writes nothing, and every exception is swallowed.
     */
    public static void writeToFile(String tag, @Nullable String content) {
        if(content == null || content.isEmpty()) return;

        try {
            File dir = getDownloadFolder();
            if (!dir.exists())
                if(!dir.mkdirs()) {
                    Log.e("ALERT", "could not create the directories");
                }

            File myFile = new File(dir, tag + ".txt");
            // Stops here if tag contains path parts, such as "../", that would place the file
            // outside the download folder.
            if (!isInsideFolder(dir, myFile)) return;
            if(!myFile.exists()) {
                if(!myFile.createNewFile()) {
                    // Only a failed create is reported to the UI through the event bus; other
                    // failures pass silently.
                    EventBus.getDefault().post(new ErrorEvent("Storage is inaccessible"));
                    return;
                }
            }

            try (FileOutputStream fOut = new FileOutputStream(myFile)) {
                // String.getBytes() with no argument encodes in the platform default charset.
                fOut.write(content.getBytes());
            }

        } catch (Exception e) {

        }
    }

    private static String cleanLink(String link) {
        if(link == null)
            return "";
        return link.replace("/www.", "/").replace("http://", "").replace("https://", "");
    }

    /**
     * Returns false rather than throwing when the context or the connectivity service is missing.
     */
    public static boolean isConnected(Context context) {

        if (context == null) {
            return false;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return false;
            } else {

                // From Android M onward, having any active network counts as connected; older
                // versions also require the network to be available and connected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    return activeNetwork != null;
                } else {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
                }
            }
        }
    }

    /**
     * Uses 1024-based steps with two decimals, formatted in the default locale, so the decimal
     * separator varies. Example: 1536 gives "1.50 kB", and 1023 gives "1023 B".
     */
    public static String getHumanReadableSize(Long bytes) {
        if (bytes == null) return "";

        Locale l = Locale.getDefault();
        if (bytes < 1024)
            return String.format(l, "%d B", bytes);
        if (bytes < 1048576)
            return String.format(l, "%.2f kB", bytes / 1024D);
        if (bytes < 1073741824)
            return String.format(l, "%.2f MB", bytes / 1024D / 1024);
        return String.format(l, "%.2f GB", bytes / 1024D / 1024 / 1024);
    }

    /**
     * Rescans the download folder and replaces the cached map; run it before
     * getPreviousDownloadsMap is expected to return data.
     */
    public static void repopulatePreviousDownloads() {
        sPreviousDownloads = repopulateDownloadDir();
    }

    @Nullable
    public static HashMap<String, ArrayList<File>> getPreviousDownloadsMap() {
        return sPreviousDownloads;
    }

    /**
     * Each file name, minus its extension, is taken as Base32 text of AES-encrypted bytes whose
     * first line is the source URL. Files with the same URL are grouped together. Directories and
     * names that are not Base32 are skipped, and a file that fails to decrypt is logged and
     * skipped. If the cipher cannot be set up, the map comes back empty.
     */
    private static HashMap<String, ArrayList<File>> repopulateDownloadDir() {
        File parent = getDownloadFolder();

        HashMap<String, ArrayList<File>> downloadsMap = new HashMap<>();
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, getKey());
            File[] files = parent.listFiles();
            if (files == null || files.length == 0) return downloadsMap;
            for (File file : files) {
                if (!file.isDirectory()) {
                    // Strips only the last extension, so "ABC.tmp.mp4" becomes "ABC.tmp".
                    String name = file.getName().replaceFirst("[.][^.]+$", "");

                    if (!isBase32(name)) continue;

                    try {
                        // Only the part before the first newline is used as the map key, so extra
                        // lines in the decrypted text don't split the grouping.
                        String url = new String(cipher.doFinal(new Base32().decode(name)), StandardCharsets.UTF_8).split("\\n")[0];
                        if (downloadsMap.get(url) == null)
                            downloadsMap.put(url, new ArrayList<>());
                        ArrayList<File> filesForSimilarRequests = downloadsMap.get(url);
                        if (filesForSimilarRequests == null) return downloadsMap;
                        filesForSimilarRequests.add(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadsMap;
    }

    /**
     * Accepts uppercase RFC 4648 Base32 whose length is a multiple of 8, with an optional padded
     * final block. Lowercase letters or the digits 0, 1, 8 and 9 fail the match.
     */
    private static boolean isBase32(String s) {
        return s.length() % 8 == 0 && s.matches("^(?:[A-Z2-7]{8})*" + // groups of 8 characters
                "(?:[A-Z2-7]{2}={6}" + // ending with 2 characters + 6 '='
                "|[A-Z2-7]{4}={4}" + // or 4 characters + 4 '='
                "|[A-Z2-7]{5}={3}" + // or 5 characters + 3 '='
                "|[A-Z2-7]{7}=" + // or 7 characters + 1 '='
                ")?$");
    }

    private static SecretKeySpec getKey() {
        return new SecretKeySpec("SocialDownloader".getBytes(), "AES");
    }

    /**
     * True only when the target path exists and is a regular file; a directory with that name does
     * not count.
     */
    public static boolean downloadFileExists(OptionData option) {
        if (option == null) return false;
        File destFile = getDownloadFile(option);
        return destFile.exists() && destFile.isFile();
    }

    /**
     * Creates the folder tree on first use; the result of mkdirs is not checked, so callers may
     * still get a folder that does not exist.
     */
    public static File getDownloadFolder() {
        if (!downloadFolder.exists()) {
            downloadFolder.mkdirs();
        }
        return downloadFolder;
    }

    /**
     * Linear contains check using equals, so each call costs O(n).
     */
    public static <T> void addToArrayUnique(ArrayList<T> array, T element) {
        if (array.contains(element)) return;

        array.add(element);
    }

    /**
     * Returns file if it does not exist. Otherwise it bumps a number in the name and recurses
     * until the name is free. A purely numeric name is incremented as a whole: "7.jpg" becomes
     * "8.jpg". Otherwise the trailing digits are split off and incremented: "photo3.jpg" becomes
     * "photo4.jpg", and "photo.jpg", which has no digits, becomes "photo1.jpg".
     */
    public static File getFileName(File file) {
        String trailingDigits = "";
        if (file.exists()) {
            String nameNoExt = file.getName();
            nameNoExt = file.getName().substring(0, nameNoExt.lastIndexOf("."));
            try {
                // Succeeds only when the whole base name is an integer; any other name throws, and
                // the catch falls through to the trailing-digit handling below.
                int counter = Integer.parseInt(nameNoExt);
                counter++;
                nameNoExt = counter + "";
                return getFileName(new File(file.getParent() + "/" + nameNoExt + getExtension(file.getName())));
            } catch (Exception e) {
            }
            for (int i = nameNoExt.length() - 1; i >= 0; i--) {
                if (!Character.isDigit(nameNoExt.charAt(i))) {
                    trailingDigits = nameNoExt.substring(i + 1);
                    nameNoExt = nameNoExt.substring(0, i + 1);
                    break;
                }
            }
            int counter = trailingDigits.length() > 0 ? Integer.parseInt(trailingDigits) : 0;
            counter++;
            return getFileName(new File(file.getParent() + "/" + nameNoExt + counter + getExtension(file.getName())));
        }
        return file;

    }

    /**
     * Includes the dot, so "a.mp4" gives ".mp4".
     */
    private static String getExtension(String name) {
        return name.substring(name.lastIndexOf("."));
    }

    /**
     * Throws IllegalArgumentException when option.fileName would resolve outside the download
     * folder. For a nested name such as "sub/a.mp4", it creates the parent directories, but only
     * when the file is not already there.
     */
    public static File getDownloadFile(OptionData option) {
        File folder = getDownloadFolder();
        File destFile = new File(folder, option.fileName);
        if (!isInsideFolder(folder, destFile)) {
            throw new IllegalArgumentException("Invalid file name: " + option.fileName);
        }
        if (!destFile.exists()) {
            File dir = destFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
        }
        return destFile;
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. Adding the separator stops
     * a sibling folder such as ".../ImageDownloader2" from matching the base
     * ".../ImageDownloader". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean openDownloadedFile(Context context, File downloadedFile) {
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(downloadedFile.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = "*/*";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", downloadedFile), mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void logBbwi(String msg) {
        // Intentionally does nothing.
    }


    /**
     * A null or unparsable link returns false before any host is checked.
     */
    public static boolean isValidFacebookLink(String mediaLink) {
        if(mediaLink == null)
            return false;
        URL url = null;
        try {
            url = new URL(mediaLink);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            return false;
        }
        String host = url.getHost();
        for (String fbHost : fbHosts) {
            if (fbHost.contains(host)) {
                return true;
            }
            if(mediaLink.contains(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the id from the media URL plus the destination folder and file name. Like
     * getDownloadFile, it throws for a file name that escapes the download folder.
     */
    public static int getDownloadId(OptionData option) {
        File destFile = getDownloadFile(option);
        return Utils.getUniqueId(option.getMediaUrl(), destFile.getParent(), destFile.getName());
    }

    /**
     * Getter/setter pair for an int value on T; name becomes the Property name in
     * createIntProperty.
     */
    public static abstract class IntProp<T> {
        public final String name;

        protected IntProp(String name) {
            this.name = name;
        }

        public abstract int get(T object);

        public abstract void set(T object, int value);
    }

    /**
     * Float counterpart of IntProp, consumed by createFloatProperty.
     */
    public static abstract class FloatProp<T> {
        public final String name;

        protected FloatProp(String name) {
            this.name = name;
        }

        public abstract float get(T object);

        public abstract void set(T object, float value);
    }

    /**
     * Returns the key of the first entry, in map iteration order, whose value equals value.
     * Objects.equals lets value be null. Returns null when nothing matches, and also when the
     * matching key is itself null.
     */
    public static @Nullable
    <T, E> T getKeysByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }


    /**
     * On Android N and later, returns a FloatProperty whose setValue takes a primitive float and
     * avoids boxing. Earlier versions get a generic boxed Property, where passing a null Float to
     * set throws NullPointerException on unboxing.
     */
    public static <T> Property<T, Float> createFloatProperty(FloatProp<T> impl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new FloatProperty<T>(impl.name) {
                @Override
                public Float get(T object) {
                    return impl.get(object);
                }

                @Override
                public void setValue(T object, float value) {
                    impl.set(object, value);
                }
            };

        return new Property<T, Float>(Float.class, impl.name) {
            @Override
            public Float get(T object) {
                return impl.get(object);
            }

            @Override
            public void set(T object, Float value) {
                impl.set(object, value);
            }
        };
    }

    /**
     * Same version split as createFloatProperty: IntProperty on N and later, boxed Property before
     * that.
     */
    public static <T> Property<T, Integer> createIntProperty(IntProp<T> impl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new IntProperty<T>(impl.name) {
                @Override
                public Integer get(T object) {
                    return impl.get(object);
                }

                @Override
                public void setValue(T object, int value) {
                    impl.set(object, value);
                }
            };

        return new Property<T, Integer>(Integer.class, impl.name) {
            @Override
            public Integer get(T object) {
                return impl.get(object);
            }

            @Override
            public void set(T object, Integer value) {
                impl.set(object, value);
            }
        };
    }

    /**
     * Callbacks a download presenter receives for progress, completion and failure, plus a check
     * for whether its view is still attached to a window.
     */
    public interface DownloadPresenterObject {
        void onDownloadProgress(float progress);

        void onDownloadCompleted();

        void onDownloadFailed();

        boolean isAttachedToWindow();
    }
}
