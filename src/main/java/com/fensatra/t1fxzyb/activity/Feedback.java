/*
 * Sends the user's typed feedback to a feedback web service and reports whether it was accepted.
 * The submit handler builds the body, then runs the request, gzip decoding and XML parsing in
 * order on the io scheduler. A Boolean or an error is delivered to the two handlers, and both hide
 * the loading indicator that submit showed.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fensatra.pro.R;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.api.ApiClient;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;

import flow.FlowWarp;

import scheduler.SchedulerProvider;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Feedback extends BaseActivity {
    private EditText contentInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleText = "意见反馈";
        showMoreButton = false;

        Button submitButton = findViewById(R.id.sub);
        contentInput = findViewById(R.id.content);

        submitButton.setOnClickListener(v -> onSubmitClick(v));
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.feedback);
    }

    private void onSubmitClick(View view) {
        // Empty input stops here, before showLoading, so this path needs no hideLoading.
        if (contentInput.length() == 0) {
            DialogUtils.showDialog(this, "请先输入反馈内容！");
            return;
        }

        showLoading();

        // The body fills the comment_format resource with the saved telnumber pref (empty if
        // unset) and the typed text, then encodes it as UTF-8.
        byte[] strBytes = String.format(getString(R.string.comment_format),
                PrefsHelper.getDefaultValue(this, "telnumber", ""),
                contentInput.getText().toString())
                .getBytes(Charset.forName("utf-8"));

        // message followed by CR LF
        byte[] body = new byte[strBytes.length + 2];
        System.arraycopy(strBytes, 0, body, 0, strBytes.length);

        // 13 and 10 are CR and LF; for a 5-byte message the body has 7 bytes, with CR at index 5
        // and LF at index 6.
        body[strBytes.length] = 13;
        body[body.length - 1] = 10;

        // Any exception in a map step skips the remaining steps and goes to onSubmitError.
        FlowWarp.just(body)
                .map(this::buildRequest)
                .map(Feedback::unzipResponse)
                .map(Feedback::parseResult)
                .flowOn(SchedulerProvider.io())
                .subscribe(getLifecycle(), this::onSubmitResult, this::onSubmitError);
    }

    private void onSubmitError(Throwable throwable) {
        DialogUtils.showError(this, throwable);
        hideLoading();
    }

    private void onSubmitResult(Boolean result) {
        Log.e("body", String.valueOf(result));

        if (result) {
            DialogUtils.showDialog(this, "感谢你的反馈，我们已经收到你的意见和建议！");
            finish();
        } else {
            DialogUtils.showDialog(this, "反馈失败！");
        }

        hideLoading();
    }

    /**
     * execute() blocks until the reply arrives, which is why the chain runs on the io scheduler;
     * the body is posted as text/xml with a SOAPAction header.
     */
    private Response buildRequest(byte[] body) throws IOException {
        return ApiClient.HTTP_CLIENT.newCall(new Request.Builder()
                // the feedback service's host:port, pref feedbackserver (default the product's service.example)
                .url("http://" + PrefsHelper.getDefaultValue(this, "feedbackserver", "service.example") + "/FeedBack.asmx")
                .post(RequestBody.create(body))
                .header("User-Agent", "ksoap2-android/2.6.0+")
                .header("SOAPAction", "http://tempuri.org/AddFeedBack")
                .header("Content-Type", "text/xml;charset=utf-8")
                .header("Accept-Encoding", "gzip")
                .build()
        ).execute();
    }

    /**
     * Non-2xx codes are not rejected; only a missing body throws, carrying the HTTP status
     * message. GZIPInputStream reads the gzip header on construction, so a reply that is not gzip
     * throws IOException here.
     */
    private static GZIPInputStream unzipResponse(Response response) throws IOException {
        Log.e("code", String.valueOf(response.code()));
        ResponseBody body = response.body();

        if (body == null) {
            throw new IOException(response.message());
        }

        return new GZIPInputStream(body.byteStream());
    }

    /**
     * Walks the whole document and keeps only the last TEXT event converted by AppUtils.toBoolean,
     * so a reply with no text yields false. A null encoding lets the parser detect it.
     */
    private static Boolean parseResult(GZIPInputStream stream) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(stream, null);

        boolean result = false;
        int type = parser.getEventType();

        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.TEXT) {
                result = AppUtils.toBoolean(parser.getText());
            }

            type = parser.next();
        }

        return result;
    }
}
