package app.report

import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File

/**
 * Photo grid built by [PopupBuilder]: group titles ([GroupTitle]) each followed by their thumbnails
 * ([ImageResource], a server image URL, a file, or an empty slot). While [enabled], tapping a
 * thumbnail takes a photo into its file; the photos taken or stored are what the callers upload
 * ([existingFiles], [getFilesFrom]). [style] is how many photos a group holds (ThumbBuilder's
 * count): a photo taken in a group's empty slot opens the next empty slot until the group is full.
 * Rows show at most four thumbnails; [size] bounds a thumbnail. [autoDismiss] and [fullScreen]
 * are the builder's settings as given.
 */
class PhotoFragment(
    private val items: MutableList<Box<*>>,
    private val autoDismiss: Boolean,
    private val fullScreen: Boolean,
    private val style: Int,
    private var enabled: Boolean,
    private val size: Point
) : Fragment() {
    /**
     * The framework rebuilds the grid through this after a rotation or a process restore; the
     * screen then puts a grid of its own in its place.
     */
    constructor() : this(mutableListOf(), true, false, 0, false, Point())

    private val adapter = PhotoAdapter()
    private var pending: ImageResource<*>? = null

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val item = pending
        pending = null
        if (taken == true && item != null) {
            val position = items.indexOf(item)
            adapter.notifyItemChanged(position)
            if (item.thumb == TempFiles.getEmptyFile() && groupSize(position) < style && !hasEmptySlot(position)) {
                items.add(position + 1, ImageResource(TempFiles.getEmptyFile(), TempFiles.cacheFile(requireContext()), item.editAble))
                adapter.notifyItemInserted(position + 1)
            }
        }
    }

    /**
     * One file for every thumbnail that holds a photo: the photo taken here, else a photo file it
     * shows (a restored draft); a stored photo (a server URL) counts by its slot's file, which holds
     * no photo until one is taken.
     */
    val existingFiles: List<File>
        get() = items.filterIsInstance<ImageResource<*>>().mapNotNull(::photoOf)

    /** Files holding a photo in the [group]-th titled group (all thumbnails when there are no titles). */
    fun getFilesFrom(group: Int): List<File> {
        var current = if (items.any { it is GroupTitle }) -1 else 0
        val files = mutableListOf<File>()
        for (item in items) {
            if (item is GroupTitle) current++
            else if (item is ImageResource<*> && current == group) photoOf(item)?.let(files::add)
        }
        return files
    }

    private fun photoOf(item: ImageResource<*>): File? = when {
        hasPhoto(item.file) -> item.file
        item.thumb is String -> item.file
        else -> (item.thumb as? File)?.takeIf(::hasPhoto)
    }

    fun setEditable(editable: Boolean): PhotoFragment {
        enabled = editable
        return this
    }

    /** Positions of the group that holds [position]. */
    private fun group(position: Int): IntRange {
        var start = position
        while (start > 0 && items[start - 1] !is GroupTitle) start--
        var end = position
        while (end + 1 < items.size && items[end + 1] !is GroupTitle) end++
        return start..end
    }

    /** Number of thumbnails in the group that holds [position]. */
    private fun groupSize(position: Int): Int = group(position).count { items[it] is ImageResource<*> }

    /** Whether the group that holds [position] still has an empty slot without a photo. */
    private fun hasEmptySlot(position: Int): Boolean = group(position).any {
        val slot = items[it]
        slot is ImageResource<*> && slot.thumb == TempFiles.getEmptyFile() && !hasPhoto(slot.file)
    }

    private fun hasPhoto(file: File) = file.path.isNotEmpty() && file.isFile && file.length() > 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val columns = if (style in 1..4) style else 4
        val list = RecyclerView(inflater.context)
        list.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val manager = GridLayoutManager(inflater.context, columns)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) = if (items[position] is GroupTitle) columns else 1
        }
        list.layoutManager = manager
        list.adapter = adapter
        return list
    }

    private fun onThumbClick(item: ImageResource<*>) {
        if (!enabled) return
        item.file.parentFile?.mkdirs()
        val uri: Uri = FileProvider.getUriForFile(requireContext(), "com.fensatra.pro.provider", item.file)
        pending = item
        takePicture.launch(uri)
    }

    private inner class PhotoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = if (items[position] is GroupTitle) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, parent.resources.displayMetrics).toInt()
            val view: View = if (viewType == 0) {
                TextView(parent.context).apply {
                    setPadding(pad * 2, pad * 2, pad * 2, pad)
                    setTextColor(Color.DKGRAY)
                }
            } else {
                ImageView(parent.context).apply {
                    val columns = if (style in 1..4) style else 4
                    val side = minOf(parent.resources.displayMetrics.widthPixels / columns, size.x, size.y)
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setPadding(pad, pad, pad, pad)
                    setBackgroundColor(Color.LTGRAY)
                }
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is GroupTitle -> (holder.itemView as TextView).text = item.title
                is ImageResource<*> -> {
                    val image = holder.itemView as ImageView
                    // A photo taken here wins over the thumbnail it was taken for.
                    val source: Any? = if (hasPhoto(item.file)) item.file
                    else (item.thumb as? File)?.takeIf { hasPhoto(it) } ?: (item.thumb as? String)
                    if (source != null) {
                        Glide.with(image).load(source).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(source is File).into(image)
                    } else {
                        Glide.with(image).clear(image)
                        // An empty slot shows a camera sign while photos can be taken.
                        if (enabled) image.setImageResource(android.R.drawable.ic_menu_camera)
                        else image.setImageDrawable(null)
                    }
                    image.setOnClickListener { onThumbClick(item) }
                }
                else -> Unit
            }
        }
    }
}
