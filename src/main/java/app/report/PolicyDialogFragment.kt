/*
 * Shows a policy consent dialog. The body text comes from the "content" argument or a formatted
 * default. Below it sits a notice with two clickable policy links, and both buttons route to the
 * fragment's own click handler. A link click opens its URL through an app chooser. Only a click on
 * the view with id R.id.agree stores the "policy" preference and reports true through
 * confirmListener, and every button click dismisses the dialog.
 */
package app.report

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.databinding.PolicyBinding
import app.util.PrefsHelper
import com.fensatra.pro.R

class PolicyDialogFragment : DialogFragment(), View.OnClickListener {
    //点击返回值处理
    lateinit var confirmListener: (Boolean) -> Unit
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        //初始化view
        binding = PolicyBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // 预填充的默认内容
        val defaultContent = String.format(
            getString(R.string.policy), "示例应用", "示例应用", "示例应用", "示例应用", "示例应用"
        )
        //尝试从bundle中获取content信息，否则使用默认信息
        binding.contentView.text = requireArguments().getString("content", defaultContent)

        val spannable = SpannableStringBuilder()
        val policyShownStr = String.format(getString(R.string.policyShown), "示例应用", "示例应用")
        spannable.append(policyShownStr)

        // Each link span covers the first place where the app name directly followed by the link
        // text appears in the notice, so the formatted policyShown text is expected to contain
        // both phrases.
        appendPolicyLink(spannable, "隐私政策", "http://privacy.example/Home/page/yscl.aspx")
        appendPolicyLink(spannable, "服务协议", "http://www.company.example/Home/page/示例应用服务协议.html")
        //容错处理：Linkify能够自动将一些链接内容自动转为链接，比如百度，http://www.baidu.com/
        Linkify.addLinks(spannable, Linkify.WEB_URLS)

        binding.policyText.text = spannable
        // Without LinkMovementMethod, touches on the text never reach the ClickableSpan or Linkify
        // spans.
        binding.policyText.movementMethod = LinkMovementMethod.getInstance()
        binding.disagreeButton.setOnClickListener(this)
        binding.agreeButton.setOnClickListener(this)
    }

    private fun appendPolicyLink(
        spannableBuilder: SpannableStringBuilder, linkText: String, url: String
    ) {
        val wholeLinkText = "示例应用$linkText"
        // indexOf returns only the first match, so a repeated phrase gets only one link.
        val startIndex = spannableBuilder.indexOf(wholeLinkText)
        val endIndex = startIndex + wholeLinkText.length
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge from joining the link.
        spannableBuilder.setSpan(
            PolicyLinkSpan(url, this), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * Keeps the fragment so the browser intent is started from it rather than from the clicked
     * view.
     */
    class PolicyLinkSpan(private val url: String, private val fragment: PolicyDialogFragment) :
        ClickableSpan() {
        override fun onClick(widget: View) {
            // 点击政策链接时的操作
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            // The chooser asks which app to use on every click.
            fragment.startActivity(Intent.createChooser(intent, "选择浏览器"))
        }
    }

    override fun onClick(v: View?) {
        // Any other click, including the disagree button, dismisses without saving the preference
        // or calling the listener.
        if (v?.id == R.id.agree) {
            PrefsHelper.putDefaultValue(requireContext(), "policy", true)
            confirmListener.invoke(true)
        }
        dismiss()
    }

    /**
     * Set in onCreateView, and reading it earlier throws.
     */
    private lateinit var binding: PolicyBinding
}
