/*
 * Shows a list of image URLs in a ViewPager2, with one child fragment per URL and a current/total
 * page label. Each page loads its URL with Glide and falls back to a placeholder drawable when the
 * URL is missing or the load fails. When the autoSwipe argument is set, a message with what 10086
 * is posted to a handler five seconds ahead to advance the pager, wrapping to the first page. Each
 * page change restarts that timer, onDestroyView removes pending messages, and tapping a page
 * opens ImageDetail with the URL list and that page as current.
 */
package app.report

import com.github.chrisbanes.photoview.PhotoViewAttacher
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.ImageDetail
import databinding.ImageViewerBinding

class ImageViewerFragment : Fragment() {
    private lateinit var binding : ImageViewerBinding
    /**
     * Bound to the looper of the thread that constructs the fragment; every swipe message is sent
     * through it, so removeMessages(10086) can cancel them.
     */
    private val handler = Handler(Looper.myLooper()!!)
    private fun showNextPage() {
        this.binding.pager.let { pager ->
            val next = pager.currentItem + 1
            // offscreenPageLimit equals the page count, so the modulo wraps: with 3 pages, page 2
            // moves to 3 % 3 = 0, and that jump back is made without smooth scrolling while other
            // moves animate.
            pager.setCurrentItem(next % pager.offscreenPageLimit, next % pager.offscreenPageLimit != 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding = ImageViewerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Pending swipe messages must be removed here, since their callback reads binding after
        // the view is gone.
        handler.removeMessages(10086)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val urls = arguments?.getStringArray("urlPaths") ?: emptyArray<String>()
        // With no URLs there is still one page; its getOrNull lookup gives null, and the page
        // shows the placeholder.
        val countOfPages = if(urls.isEmpty()) 1 else urls.size
        super.onViewCreated(view, savedInstanceState)
        val autoSwipe = (arguments?.getBoolean("autoSwipe", false) == true)
        // The flag is cleared in the arguments after it is read, so a later onViewCreated with
        // these arguments does not start swiping again.
        arguments?.putBoolean("autoSwipe", false)
        binding.pager.adapter = object : FragmentStateAdapter(childFragmentManager, lifecycle) {


            override fun createFragment(position: Int): Fragment {
                // Return a NEW fragment instance in createFragment(int)
                return ImagePageFragment().apply {
                    // Each page receives this fragment's arguments, which the tap handler later
                    // puts into the ImageDetail intent.
                    arguments = this@ImageViewerFragment.arguments
                    setIndex(position)
                    setUrl(urls.getOrNull(position))
                    setAutoSwipe(autoSwipe)
                }
            }

            override fun getItemCount(): Int = countOfPages

        }
        // Keeping every page alive also lets showNextPage use offscreenPageLimit as the page
        // count.
        binding.pager.offscreenPageLimit = countOfPages
        binding.pageNumber.text = ("1/$countOfPages")
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                binding.pageNumber.text = "${(position + 1)}/$countOfPages"
                // Each page change removes the queued swipe and queues a new one, so a page stays
                // for five seconds whether it was reached by hand or by the timer.
                if(autoSwipe) {
                    val message  = Message.obtain(binding.pager.handler){
                        showNextPage()
                    }
                    message.what= 10086;

                    handler.removeMessages(message.what)
                    handler.sendMessageDelayed(message, 5000)
                }

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        if(autoSwipe) {
            // The first swipe is queued here; the setCurrentItem call below may select another
            // page and restart the timer.
            val message = Message.obtain(binding.pager.getHandler()) { showNextPage() }
            message.what= 10086;

            handler.sendMessageDelayed(message, 5000)
        }
        // Opens on the "current" argument, or on page 0 when it is absent.
        binding.pager.setCurrentItem(arguments?.getInt("current")?:0)
    }
    class ImagePageFragment : Fragment() {

        private var url: String? = null
        private var autoSwipe: Boolean = false
        fun setAutoSwipe(autoSwipe: Boolean){
            this.autoSwipe = autoSwipe
        }

        private var index: Int = 0
        fun setUrl(url: String?) {
            this.url = url
        }
        fun setIndex(index: Int){
            this.index = index
        }

        /**
         * The setters run only from createFragment, so a page recreated from saved state gets url,
         * index and autoSwipe back from the keys written in onSaveInstanceState.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            savedInstanceState?.let {
                url = it.getString("pageUrl")
                index = it.getInt("pageIndex", 0)
                autoSwipe = it.getBoolean("pageAutoSwipe", false)
            }
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            outState.putString("pageUrl", url)
            outState.putInt("pageIndex", index)
            outState.putBoolean("pageAutoSwipe", autoSwipe)
        }
        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.imageviewer, container, false)

        }

        override fun onResume() {
            super.onResume()
            (requireView() as ImageView).apply {
                // The placeholder is set first, so it shows while Glide loads.
                this.setImageResource(R.drawable.noimg)
                // skipCache in the arguments turns off both memory and disk caching for this load.
                val options = (if(arguments?.getBoolean("skipCache",false)== true) {
                    RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                } else {
                    RequestOptions()
                })
                // A null URL loads the placeholder drawable itself, and a failed load also ends on
                // it.
                Glide.with(this)
                    .load(url?:R.drawable.noimg).apply(
                            options
                        ).error(R.drawable.noimg).into(this)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The tap handler is attached only when autoSwipe is on; it starts ImageDetail with
            // the arguments, the URL list and this page's index as current.
            if(autoSwipe) {
                PhotoViewAttacher(view as ImageView).setOnPhotoTapListener { _, _, _ ->
                    arguments?.apply {
                        // A missing urlPaths becomes an empty array.
                        val urls =
                            getStringArray("urlPaths") ?: emptyArray<String>()
                        val intent = Intent(context, ImageDetail::class.java)
                        intent.putExtras(this)
                        intent.putExtra("urlPaths", urls)
                        intent.putExtra("current", index)
                        context?.startActivity(intent)
                    }
                }
            }
        }
    }
}
