/*
 * Binds one downloadable media option into a grid cell made of a checkable gallery item, an icon
 * and an info text line. onBindItemView chooses how to fill the icon from the option's format
 * type. Images go straight to Glide. For videos, FFmpeg grabs a frame into the cache directory on
 * an IO coroutine. For downloaded audio, FFmpeg extracts the embedded cover art the same way.
 * Background work switches to the UI dispatcher before touching views, and each rebind cancels the
 * stored job. A click unchecks a checked item, opens an already downloaded file, or posts a
 * preview event on the EventBus.
 */
package net.zenlarel.socialdownloader.ui.main.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.URLUtil
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.bumptech.glide.Glide
import com.google.android.material.textview.MaterialTextView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import net.zenlarel.socialdownloader.ToolKt.AsyncUtils
import net.zenlarel.socialdownloader.ToolKt.Formats
import net.zenlarel.socialdownloader.ToolKt.GalleryHolderData
import net.zenlarel.socialdownloader.ToolKt.GlideUtils
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.Tools
import net.zenlarel.socialdownloader.ToolKt.Companion.UI
import net.zenlarel.socialdownloader.ToolKt.UserAgents
import net.zenlarel.socialdownloader.ToolKt.ViewHolderParentsUtils
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.data.ProbeInfo
import net.zenlarel.socialdownloader.events.PreviewRequestEvent
import net.zenlarel.socialdownloader.ui.main.MainFragment
import net.zenlarel.socialdownloader.views.CheckableImageView
import net.zenlarel.socialdownloader.views.GalleryItem
import org.greenrobot.eventbus.EventBus

/**
 * The holder is both the text watcher for its info line and the click listener for its cell, and
 * the adapter is handed to the gallery item as its toggle listener.
 */
class GridViewHolder(itemView: View, private val genericGridAdapter: GenericGridAdapter) :
    RecyclerView.ViewHolder(itemView), TextWatcher, View.OnClickListener {
    /**
     * The cast requires the item layout's root view to be a GalleryItem; any other root makes
     * construction throw a ClassCastException.
     */
    private val galleryItem: GalleryItem = itemView as GalleryItem
    private val icon: CheckableImageView = itemView.findViewById(R.id.icon)
    private val dimens: MaterialTextView = itemView.findViewById(R.id.info)
    /**
     * Context cache directory where generated thumbnails are kept, so a frame for a given name is
     * extracted once and reused on later binds.
     */
    private val cacheDir: File = itemView.context.cacheDir
    // The thumbnail work of the item last bound; a new bind cancels it, so a late result is not
    // shown in a row that now holds another item.
    private var thumbJob: Job? = null

    /**
     * Looks up the shared GalleryHolderData instance on every call instead of keeping it in a
     * field.
     */
    fun viewHolderParentsUtils(): ViewHolderParentsUtils =
        GalleryHolderData.getInstance()

    init {
        // Removing before adding keeps this holder registered only once as a watcher on the info
        // view.
        dimens.removeTextChangedListener(this)
        dimens.addTextChangedListener(this)
        galleryItem.toggleListener = genericGridAdapter
        galleryItem.setOnClickListener(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * The info line is shown only while it has text. Clearing it on rebind hides it, and INVISIBLE
     * keeps its layout space so the cell does not change size.
     */
    override fun afterTextChanged(s: Editable?) {
        if (s == null || s.isEmpty()) {
            dimens.visibility = View.INVISIBLE
        } else {
            dimens.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        // Clicks that arrive after the holder is detached or its item is removed report
        // NO_POSITION and are ignored.
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return
        }
        val bean = genericGridAdapter.getItem(adapterPosition)
        if (bean == null) {
            return
        }
        if (v is Checkable) {
            // A checked item is unchecked on tap. An unchecked item is opened or previewed, and
            // this branch never checks it.
            if (v.isChecked) {
                v.toggle()
            } else {
                val mediaFile = Tools.getDownloadFile(bean)
                // An existing downloaded file that opens successfully ends the click. A directory,
                // or a file that fails to open, falls through to the preview request.
                if (mediaFile.exists()) {
                    if (mediaFile.isFile && Tools.openDownloadedFile(v.getContext(), mediaFile)) {
                        return
                    }
                }
                val url = bean.mediaUrl
                // Items with an empty media URL do nothing when tapped.
                if (url.isNotEmpty()) {
                    EventBus.getDefault().post(PreviewRequestEvent.getInstance(bean))
                    Tools.logBbwi("Preview request media: $bean")
                }
            }
        }
    }

    fun onBindItemView(optionData: OptionData?) {
        // A null option returns at once, so the views keep whatever the previous bind put there.
        optionData ?: return
        val downloaded = optionData.isDownloaded
        val mediaUrl = optionData.mediaUrl
        MainFragment.getInstance().bindDownloadPresenterIfAvailable(optionData, galleryItem)
        // The checked state is read again from the fragment's selection set on every bind, because
        // a recycled holder still carries the previous item's state.
        galleryItem.setChecked(MainFragment.getInstance().selections.contains(optionData), false)
        galleryItem.downloadedMode = downloaded
        // Setting the text to null fires afterTextChanged, which hides the info line until a later
        // step sets new text. The check avoids a needless set when the text is already empty.
        val infoText = dimens.text
        if (infoText != null && infoText.isNotEmpty()) {
            dimens.text = null
        }
        // The cancel has to come before the when below, because some of its branches store a new
        // job in thumbJob.
        thumbJob?.cancel()

        when (optionData.getFormatType()) {
            Formats.FormatTypes.image -> GlideUtils.loadImageUsingGlide(icon, optionData)
            // Thumbnail work runs off the main thread; onlyThumb switches back to the UI
            // dispatcher for view updates. The previous item's icon is cleared until then.
            Formats.FormatTypes.video -> {
                Glide.with(icon).clear(icon)
                thumbJob = AsyncUtils.fetchAsyncIO {
                    onlyThumb(optionData)
                }
            }
            Formats.FormatTypes.audio -> {
                Glide.with(icon)
                    .load(R.drawable.cover_art_by_cmdrobot)
                    .into(icon)
                // The info line shows the file name guessed from the URL; for example, a URL
                // ending in /song.mp3 gives song.mp3. The selected state lets a TextView
                // configured for marquee scroll a long name.
                dimens.text = URLUtil.guessFileName(mediaUrl, null, null)
                dimens.isSelected = true
                // Cover extraction reads the local file, so only downloaded audio gets it. Other
                // audio keeps the default cover drawable.
                if (optionData.isDownloaded()) {
                    val mp3File = Tools.getDownloadFile(optionData)
                    loadAlbumCoverThumbnail(mp3File)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Callable from any coroutine because it switches to the UI dispatcher itself. Audio-only
     * probes show the text "Only audio", and all others show the probe's duration string.
     */
    suspend fun handleProbeInfo(probeInfo: ProbeInfo, link: String) {
        withContext(Dispatchers.UI) {
            dimens.text = if (probeInfo.isAudioOnly) "Only audio" else probeInfo.duration
        }
    }

    suspend fun onlyThumb(optionData: OptionData) {
        // The cache name is the option's fileName plus "_thumb.png"; for example, clip.mp4 becomes
        // clip.mp4_thumb.png. Later binds of the same name load this file without running FFmpeg.
        // Call this off the main thread, because FFmpeg.execute blocks until the command ends.
        val videoThumb = File(cacheDir, optionData.fileName + "_thumb.png")
        val videoUrl = optionData.mediaUrl
        if (videoThumb.exists() && videoThumb.isFile()) {
            withContext(Dispatchers.UI) {
                // The file is checked again after the dispatcher switch, and if it is not a
                // regular file the icon is cleared.
                if (videoThumb.exists() && videoThumb.isFile()) {
                    GlideUtils.loadFileUsingGlide(icon, videoThumb)
                } else {
                    icon.setImageDrawable(null)
                }
            }
        } else {
            // FFmpeg arguments: a desktop user agent for the remote request, an input seek to one
            // second, one video frame, and the png path as output.
            val cmd = arrayOf(
                "-user_agent", UserAgents.desktop,
                "-i", videoUrl,
                "-ss", "00:00:01.000", "-vframes", "1", videoThumb.path
            )
            val rc = FFmpeg.execute(cmd)
            if (rc == Config.RETURN_CODE_SUCCESS) {
                withContext(Dispatchers.UI) {
                    if (videoThumb.exists() && videoThumb.isFile()) {
                        GlideUtils.loadFileUsingGlide(icon, videoThumb)
                    } else {
                        icon.setImageDrawable(null)
                    }
                }
            } else if (rc == Config.RETURN_CODE_CANCEL) {
            } else {
                // Any failure code other than cancel logs FFmpeg's last command output and blanks
                // the icon.
                Tools.logBbwi("error ${Config.getLastCommandOutput()}")
                withContext(Dispatchers.UI) {
                    icon.setImageDrawable(null)
                }
            }
        }
    }

    private fun probeAndThumb(link: String) {
        AsyncUtils.fetchAsyncIO {
            // Cached probe info: show the saved frame and the probe details.
            // Otherwise grab a single frame with FFmpeg and show it.
            var probeInfo = viewHolderParentsUtils().probeMap[link]
            if (probeInfo != null) {
                val albumCover = File(cacheDir, URLUtil.guessFileName(link, null, null) + ".png")
                withContext(Dispatchers.UI) {
                    if (albumCover.exists() && albumCover.isFile()) {
                        GlideUtils.loadFileUsingGlide(icon, albumCover)
                    }else {
                        icon.setImageDrawable(null)
                    }
                }
                handleProbeInfo(probeInfo, link)
                return@fetchAsyncIO
            }

            try {
                val mp3Thumb = File(cacheDir, URLUtil.guessFileName(link, null, null) + ".png")
                val thumbCmd: Array<String>
                if (mp3Thumb.exists() && mp3Thumb.isFile()) {
                    thumbCmd = arrayOf()
                } else {
                    thumbCmd = arrayOf("-ss", "00:00:01.000", "-vframes", "1", mp3Thumb.path)
                }
                val cmd = arrayOf("-user_agent", UserAgents.desktop, "-i", link) + thumbCmd
                val rc = FFmpeg.execute(cmd)
                if (rc == Config.RETURN_CODE_SUCCESS) {
                    withContext(Dispatchers.UI) {
                        if (mp3Thumb.exists() && mp3Thumb.isFile()) {
                            GlideUtils.loadFileUsingGlide(icon, mp3Thumb)
                        } else {
                            icon.setImageDrawable(null)
                        }
                    }
                } else if (rc == Config.RETURN_CODE_CANCEL) {
                } else {
                    Tools.logBbwi("error ${Config.getLastCommandOutput()}")
                    withContext(Dispatchers.UI) {
                        icon.setImageDrawable(null)
                    }
                }
            } catch (ignore: Exception) {
            }
        }
    }

    // Extracts the embedded cover art of the audio file into the cache and shows it.
    private fun loadAlbumCoverThumbnail(mp3File: File) {
        // The cache name comes from guessFileName on the audio path plus "_albumcover.png", so a
        // cover is extracted once per audio file name.
        val mp3Thumb = File(cacheDir, URLUtil.guessFileName(mp3File.path + "_albumcover.png", null, null))
        // A cached cover loads at once on the calling thread. Otherwise extraction runs as a job
        // stored in thumbJob, so the next bind can cancel it.
        if (mp3Thumb.exists() && mp3Thumb.isFile()) {
            GlideUtils.loadFileUsingGlide(icon, mp3Thumb)
        } else {
            thumbJob = AsyncUtils.fetchAsyncIO {
                try {
                    // -an drops the audio and -vcodec copy writes the embedded picture stream
                    // without re-encoding it to the cache path.
                    val cmd = arrayOf("-i", mp3File.path, "-an", "-vcodec", "copy", mp3Thumb.path)
                    val rc = FFmpeg.execute(cmd)
                    if (rc == Config.RETURN_CODE_SUCCESS) {
                        // The cover is loaded only if FFmpeg produced the file; an audio file
                        // without embedded art keeps the default cover drawable.
                        if (mp3Thumb.exists() && mp3Thumb.isFile()) {
                            withContext(Dispatchers.UI) {
                                GlideUtils.loadFileUsingGlide(icon, mp3Thumb)
                            }
                        }
                    } else if (rc == Config.RETURN_CODE_CANCEL) {
                    } else {
                        Tools.logBbwi("error ${Config.getLastCommandOutput()}")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
