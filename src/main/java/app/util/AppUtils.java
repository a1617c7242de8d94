package app.util;

import rendering.ChartRenderer;
import app.report.DownloadDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.fensatra.t1fxzyb.activity.CustomerManage;
import com.fensatra.t1fxzyb.activity.DailyReport;
import com.fensatra.t1fxzyb.activity.GoodsManage;
import com.fensatra.t1fxzyb.activity.MemberShipSearch;
import com.fensatra.t1fxzyb.activity.MembersBirthday;
import com.fensatra.t1fxzyb.activity.NegativeStore;
import com.fensatra.t1fxzyb.activity.NowStockSearch;
import com.fensatra.t1fxzyb.activity.OutTimePay;
import com.fensatra.t1fxzyb.activity.OutTimeRec;
import com.fensatra.t1fxzyb.activity.PurchaseList;
import com.fensatra.t1fxzyb.activity.Ranking;
import com.fensatra.t1fxzyb.activity.Report;
import com.fensatra.t1fxzyb.activity.ShelfLife;
import com.fensatra.t1fxzyb.activity.SignInActivity;
import com.fensatra.t1fxzyb.activity.StockLowerLimit;
import com.fensatra.t1fxzyb.activity.StockUpperLimit;
import com.fensatra.t1fxzyb.activity.TakePicActivity;
import com.fensatra.t1fxzyb.activity.BaseActivity;

import common.Pair2;
import kotlin.Unit;

import fragments.PartnerCostList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * Every member is static, and the class keeps no per-instance state.
 */
public class AppUtils {
    /**
     * Used with matches(), so the whole string must be an optional minus sign and 1 to 10 digits:
     * "-123" matches and "12345678901" does not. A 10-digit value such as "3000000000" matches but
     * is outside the int range, and toIntOrDefault handles that case.
     */
    public  final static Pattern  INTEGER_PATTERN = Pattern.compile("^-?[0-9]{1,10}");
    /**
     * Optional sign, optional whole part, optional dot, at least one digit, then an optional
     * exponent. ".5", "-3.25" and "1e-5" match. "5." does not match, because a dot must be
     * followed by a digit.
     */
    public  static final Pattern  DECIMAL_PATTERN =  Pattern.compile("-?(\\d+)?\\.?\\d+([e|E]-?\\d+)?");

    /**
     * Scratch buffer shared by every formatAmount call. Each use happens inside
     * synchronized(formatBuilder) and clears the buffer first, so text from two threads cannot
     * mix.
     */
    private static final StringBuilder formatBuilder = new StringBuilder();
    /**
     * Filled by the first getActivityClasses call that finds it empty, and returned as is after
     * that.
     */
    private static final Map<String, Class<? extends Activity>> activityClassMap = new HashMap<>();

    /**
     * Draw values are turned off on data set 0 as the last step, so the renderer needs its first
     * data set in place before this is called.
     */
    public static void styleChartPrimary(ChartRenderer chartRenderer){
        chartRenderer.setEnabled(false);
        chartRenderer.setTouchEnabled(true);
        chartRenderer.setDrawGridLines(true);
        chartRenderer.setDrawBorders(true);
        chartRenderer.setScaleEnabled(true, true);
        chartRenderer.setDragEnabled(true,true);
        chartRenderer.setXAxisAlignment(Paint.Align.RIGHT);
        chartRenderer.setDrawHighlight(false);
        chartRenderer.setAnimateX(true);
        chartRenderer.setLabelCount(1);
        chartRenderer.setGranularity(1);
        chartRenderer.setTextColor(Color.WHITE);
        chartRenderer.setYAxisAlignment(Paint.Align.CENTER);
        chartRenderer.setXAxisAlignment(Paint.Align.RIGHT);
        chartRenderer.setLabelRotation(-30f);
        chartRenderer.getDataSetByIndex(0).setDrawValues(false);
    }

    /**
     * Unlike styleChartPrimary, this preset changes only renderer-wide settings and reads no data
     * set. Dragging is off in both directions, highlighting is on, and the axis scales
     * automatically.
     */
    public static void styleChartSecondary(ChartRenderer barChartRenderer){
        barChartRenderer.setDescriptionEnabled(true);
        barChartRenderer.setEnabled(false);
        barChartRenderer.setTouchEnabled(true);
        barChartRenderer.setTextColor(Color.WHITE);
        barChartRenderer.setDrawGridLines(true);
        barChartRenderer.setDrawBorders(false);
        barChartRenderer.setDrawLabelsOnBars(false);
        barChartRenderer.setDragEnabled(false, false);
        barChartRenderer.setDrawHighlight(true);
        barChartRenderer.setAnimateX(true);
        barChartRenderer.setLabelCount(0);
        barChartRenderer.setGranularity(8);
        barChartRenderer.setXAxisAlignment(Paint.Align.RIGHT);
        barChartRenderer.setAutoScale(true);
        barChartRenderer.setDescriptionEnabled(true);
    }

    /**
     * Turns off the legend, markers, slices, description and grid background, and leaves scaling
     * and dragging on, with fixed minimum offsets.
     */
    public static void styleChartCompact(ChartRenderer pieChartRenderer){
        pieChartRenderer.setDescriptionEnabled(false);
        pieChartRenderer.setEnabled(false);
        pieChartRenderer.setTouchEnabled(true);
        pieChartRenderer.setDrawGridLines(true);
        pieChartRenderer.setDrawBorders(false);
        pieChartRenderer.setScaleEnabled(true, true);
        pieChartRenderer.setDragEnabled(true, true);
        pieChartRenderer.setMinOffset(20);
        pieChartRenderer.setMinOffsetValue(180f);
        pieChartRenderer.setDrawGridBackground(false);
        pieChartRenderer.setDrawMarkers(false);
        pieChartRenderer.setDrawLegend(false);
        pieChartRenderer.setDrawSlices(false);
    }
    /**
     * null gives false and a Boolean is returned as is. Anything else is true when its text is
     * "true" in any case, is "是" ("yes"), or toInt reads it as 1. So "TRUE", "1" and the Double
     * 1.9 (intValue 1) are true, while "2" and "yes" are false.
     */
    public static boolean toBoolean(Object val){
        if(val == null){ return false;}
        if(val instanceof Boolean){
            return (Boolean) val;
        }
        return "true".equals(String.valueOf(val).toLowerCase(Locale.CHINA))
                || "是".equals(String.valueOf(val))
                || 1==toInt(val);
    }
    /**
     * A BigDecimal is returned as is. Any other value is parsed from String.valueOf, so the Double
     * 0.1 becomes exactly 0.1 rather than its binary expansion. A value that fails to parse,
     * including null (parsed as "null"), gives BigDecimal.ZERO.
     */
    public static BigDecimal toBigDecimal(Object value){
        if(value instanceof  BigDecimal){
            return (BigDecimal)value;
        }else{
            try{
                return new BigDecimal(String.valueOf(value));
            }catch(Exception ignored){}
        }
        return BigDecimal.ZERO;
    }
    /**
     * Builds a log entry: a timestamp, " cause ", the message and the localized message (both are
     * written when both exist), then one stack frame per line. Only the frames of t itself are
     * written, and t must not be null.
     */
    public static String stackTraceToString(Throwable t){
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.DATE_TIME_FORMAT.format(new Date()));
        sb.append("\n");
        sb.append(" cause ");
        if (t.getMessage() != null) {
            sb.append(t.getMessage());
            sb.append("\n");
        }
        if (t.getLocalizedMessage() != null) {
            sb.append(t.getLocalizedMessage());
        }
        sb.append("\n");
        for(StackTraceElement e: t.getStackTrace()){
            sb.append(e.toString());
            sb.append('\n');
        }
        return sb.toString();
    }
    /**
     * Empty strings and strings made only of '0' characters are rejected before hashing. The hash
     * is compared with equals against md5String's lowercase hex, so expectedMd5Hash must be 32
     * lowercase hex characters to match.
     */
    private static boolean isMd5Match(String rawData,String expectedMd5Hash){

        if(StringUtils.isEmpty(rawData)||isAllZeros(rawData)){
            return false;
        }
        String hash = md5String(rawData);

        return hash.equals(expectedMd5Hash);
    }
    /**
     * Rounds HALF_UP, away from zero on a tie: "2.345" at scale 2 gives 2.35 and "-2.345" gives
     * -2.35. Input that cannot be parsed gives zero at the requested scale, for example 0.00.
     */
    public static BigDecimal toScaledBigDecimal(Object value,int scale){
        return toBigDecimal(value).setScale(scale,RoundingMode.HALF_UP);
    }
    /**
     * Returns true for an empty string because the loop never runs. isMd5Match checks for empty
     * input before calling this.
     */
    private static boolean isAllZeros(String rawData){
        for(int i=0; i<rawData.length();i++){
            if('0' != rawData.charAt(i)){
                return false;
            }
        }
        return true;
    }

    /**
     *
     * @param value                     被匹配数字
     * @param precision                 允许的最大有效位数
     * @param <T>                       实现comparable的数字
     * @return                          true:超过，false:未超过
     */
    private static <T extends Comparable<T>> boolean exceedsPrecision(T value,int precision){
        // Measures the text formatMoney produces, so trailing zeros it keeps count as digits. The
        // formatted "123456789012.50" has precision 14 and does not exceed 14, while
        // "1234567890123.50" has precision 15.
        BigDecimal bd = AppUtils.toBigDecimal(formatMoney(value));
        return bd.precision()>precision;
    }
    /**
     * Any failure, such as a key that is not 16, 24 or 32 bytes long or input with bad padding, is
     * printed and gives null. Callers must check for null.
     */
    public static byte[] aesDecrypt(byte[] rawData,byte[] key){
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key,"AES/CBC/PKCS5PADDING");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE,keySpec);

            return cipher.doFinal(rawData);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 14 significant digits in all, with the whole part and decimals together.
     */
    public static <T extends Comparable<T>> boolean exceedsMaxDigits(T value){
        return exceedsPrecision(value,14);
    }
    /**
     * Output can be read back only by aesDecrypt with the same key bytes. Any failure is printed
     * and gives null.
     */
    public static byte[] aesEncrypt(byte[] rawData,byte[] key){
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key,"AES/CBC/PKCS5PADDING");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE,keySpec);

            return cipher.doFinal(rawData);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * With a dot, characters are trimmed from the end down to a floor. In summary mode the floor
     * is just before the dot, so "12.500" becomes "12.5" and "12.000" becomes "12". Otherwise two
     * decimals stay, so "12.500" becomes "12.50", and a shorter "12.5" is left unchanged rather
     * than padded. Without a dot, summary text is returned unchanged and other text gets ".00"
     * appended.
     */
    private static String trimTrailingZeros(String value,boolean isSummary){
        int i = value.indexOf(".");
        int len = value.length()-1;
        if(i!=-1){
            i = isSummary?i-1:i+2;
            char ch = value.charAt(len);
            while((ch == '0'||ch=='.')&&len>i){
                len--;
                ch = value.charAt(len);
            }
            value = value.substring(0,len+1);
        }else if(!isSummary){
            value+=".00";
        }
        return value;
    }
    /**
     * null is never a decimal. Other values are tested as String.valueOf text, so a Double printed
     * as "1.0E10" matches through the exponent part.
     */
    public static boolean isDecimal(Object value){
        return value!=null && DECIMAL_PATTERN.matcher(String.valueOf(value)).matches();
    }

    /**
     * out is deleted before in is opened, so if in cannot be read, out has already been removed.
     * If the copy fails partway, out is left partly written.
     */
    @SneakyThrows
    public static void copyFile(File in,File out){
        if(out.exists()){
            if(!out.delete()){
                throw new java.io.UncheckedIOException(new IOException("cannot delete " + out.getAbsolutePath()));
            };
        }
        byte[] data = new byte[256];

        int len;
        // @SneakyThrows is not processed by this build: the checked exceptions are rethrown
        // unchecked by hand. Both streams are closed, also when the copy fails.
        try (InputStream input = new FileInputStream(in);
             OutputStream output = new FileOutputStream(out)) {
        // read returns -1 only at end of stream. Each chunk of up to 256 bytes is written with its
        // real length, so a short last chunk adds no padding bytes.
        while ((len = input.read(data)) >= 0) {
            output.write(data,0,len);
        }
        output.flush();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
    /**
     * The two alternatives are not grouped, but matches() requires the whole string for either
     * one. The first allows 13x, 145/147, 15 followed by any digit but 4, 176-178 and 18x, each
     * followed by 8 more digits. The second allows 1700, 1705 or 1709 followed by 7 digits.
     * "13812345678" passes, "15412345678" fails, and any length other than 11 fails.
     */
    public static boolean isMobileNumber(String mobiles) {
        if (mobiles == null){ return false; }
        String telRegex = "^(13\\d|14[57]|15[^4,\\D]|17[678]|18\\d)\\d{8}|170[059]\\d{7}";
        return Pattern.compile(telRegex).matcher(mobiles).matches();
    }
    /**
     * Uses the default scale and non-summary mode, so a whole number gets ".00": 5 gives "5.00".
     */
    public static String formatMoney(Object value){
        return  formatAmount(value, StringUtils.DEFAULT_SCALE,false);
    }
    /** The amount with the account's amount places (as formatMoney). */
    public static String formatAmount(Object value){
        return formatAmount(value, StringUtils.DEFAULT_SCALE, false);
    }
    /**
     * Non-summary mode, so at least two decimals stay even at scale 0: "12.5" at scale 0 rounds to
     * 13 and comes back as "13.00".
     */
    public static String formatWithScale(Object value,int scale){
        return formatAmount(value,scale,false);
    }

    /**
     * 格式化数字
     * @param value 数据
     * @param scale 小数位数
     * @param isSummary true时不补齐两位小数
     * @return 格式化的数字
     */
    public static String formatAmount(Object value,int scale,boolean isSummary){
        // Values that StringUtils.isEmpty treats as empty give a zero string whatever the scale.
        if(StringUtils.isEmpty(value)){return  isSummary?"0":"0.00";}
        // A BigDecimal is rounded HALF_UP and then trimmed. At scale 2, 2.345 gives "2.35". The
        // value 3 gives "3.00" in non-summary mode and "3" in summary mode.
        if(value instanceof  BigDecimal) {
            return trimTrailingZeros(((BigDecimal)value).setScale(scale, RoundingMode.HALF_UP).toPlainString(),isSummary);
        }else if(AppUtils.isDecimal(value)) {
            // From here on the value is handled as text, so the shared buffer is locked for the
            // whole branch.
            synchronized (formatBuilder) {
                // Exponent forms are expanded first: "1.5E3" becomes "1500", which then takes the
                // no-dot branch and becomes "1500.00".
                if(String.valueOf(value).toLowerCase(Locale.CHINA).contains("e")){
                    value = toBigDecimal(value).toPlainString();
                }
                int pos = value.toString().indexOf('.');
                String text = value.toString();
                // A leading dot gets a zero in front: ".5" becomes "0.5", and pos is found again
                // in the new text.
                if(pos==0){
                    formatBuilder.delete(0,formatBuilder.length());
                    formatBuilder.append('0');
                    formatBuilder.append(value);
                    text = formatBuilder.toString();
                    pos = text.indexOf('.');
                }
                // A trailing dot is dropped, so the text is handled as a whole number.
                if(pos==text.length() - 1){
                    text = text.substring(0,text.length()-1);
                    pos = text.indexOf('.');
                }
                // No dot: non-summary mode appends ".00", and summary mode leaves the digits
                // alone. "12" becomes "12.00" or stays "12".
                if(pos==-1) {
                    formatBuilder.delete(0,formatBuilder.length());
                    formatBuilder.append(text);
                    if(!isSummary){
                        formatBuilder.append(".00");
                    }
                    text = formatBuilder.toString();
                }else if(text.length()-pos<3&&scale>1){
                    formatBuilder.delete(0,formatBuilder.length());
                    formatBuilder.append(text);
                    for(int i=0;!isSummary &&i<pos+3-text.length();i++){
                        formatBuilder.append('0');
                    }
                    text = formatBuilder.toString();
                    return trimTrailingZeros(text, isSummary);
                 }else if(text.length()-pos-1<=scale){
                    return trimTrailingZeros(text,isSummary);
                }else{
                    // Too many places: round HALF_UP and strip zeros. "2.3456" at scale 2 gives
                    // 2.35, while "2.996" gives 3.00, stripped to "3", which trimTrailingZeros
                    // turns into "3.00" in non-summary mode and leaves as "3" in summary mode.
                    BigDecimal decimal = toBigDecimal(text);
                    if(decimal.scale()>scale){
                        decimal = decimal.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
                    }
                    text = decimal.toPlainString();
                }
                return trimTrailingZeros(text,isSummary);
            }
        }
        // Non-empty input that is neither a BigDecimal nor decimal text gives an empty string, not
        // "0".
        return "";
    }

    /**
     * Returns Unit so it fits the Kotlin-typed finish callback of DownloadDialog. The message
     * gives the file name and path, asks the user to upload local bills and print settings first,
     * and asks them to press OK to install now. OK passes file, the download's target path, to
     * installApk.
     */
    private static Unit showInstallConfirm(File file, BaseActivity activity, File tmpFile, Context thisCtx) {
        DialogUtils.showConfirmDialog(thisCtx,
                StringUtils.concat(new String[]{
                        "1,安装文件",
                        file.getName(), "已下载到",
                        file.getAbsolutePath(), "。\n2,安装前请先上传本地单据及打印设置。\n3,如需现在安装请点击确定"}),
                (dialog, which) -> installApk(activity, file, thisCtx, dialog, which),
                null, false);
        return null;
    }

    /**
     * Cancel handler for the update prompt. The activity returns RESULT_OK and closes only in the
     * version-mismatch mode. Otherwise cancelling just closes the dialog.
     */
    private static void finishAfterUpdate(boolean releaseToBackground,BaseActivity activity,DialogInterface dialog, int which){
        if(releaseToBackground){
            activity.setResult(Activity.RESULT_OK, new Intent());
            activity.finish();
        }
    }
    /**
     * The APK name includes releaseVersion. It goes to the public Downloads folder when that
     * folder exists and to the app's own external files folder otherwise. Arguments and the finish
     * callback are set before show, so the dialog has its path, URL and callback from the start.
     */
    private static void startAppDownload(String releaseVersion,BaseActivity activity,DialogInterface dialog, int which){
        DownloadDialog downloadDialog = new DownloadDialog();
        Bundle args = new Bundle();
        args.putString("title", "正在下载应用更新文件");
        File dir;
        File file;
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if(dir==null||!dir.exists()){
            file = new File(activity.getExternalFilesDir(""),"example_fx_"+releaseVersion+".apk");
        }else{
            file = new File(dir,"example_fx_"+releaseVersion+".apk");
        }
        args.putString("path", file.getAbsolutePath());

        // The host comes from the saved "neturladd" preference, and the download endpoint path is
        // added after it.
        args.putString("url", "http://" + PrefsHelper.getDefaultValue(activity,"neturladd","") + "/GetAppSoft.api?");
        downloadDialog.setArguments(args);
        downloadDialog.setOnFinish((tmpFile, thisCtx) -> showInstallConfirm(file,activity,tmpFile,thisCtx));
        downloadDialog.show(activity.getDialogFragmentManager(), "download");
    }
    /**
     * releaseToBackground picks both the wording (version mismatch versus a plain offer to
     * download again) and what cancelling does. The dialog cannot be dismissed by tapping outside
     * or pressing back, so the user must pick OK or cancel.
     */
    public static void showUpdateDialog(BaseActivity activity,String releaseVersion,boolean releaseToBackground){
        DialogUtils.showConfirmDialog(activity,
                releaseToBackground?
                        "当前应用版本和服务器不匹配，是否更新？"
                        :"是否重新下载服务端app进行安装",
                (dialog, which) -> startAppDownload(releaseVersion,activity,dialog,which),
                (dialog, which)->finishAfterUpdate(releaseToBackground,activity,dialog,which),
                false);

    }
    /**
     * Hashes the string's bytes in the platform default charset (UTF-8 on Android). rawData must
     * not be null.
     */
    public static String md5String(String rawData){
        final InputStream inputStream = new ByteArrayInputStream(rawData.getBytes());
        return md5Hex(inputStream);

    }
    /**
     * Reads the stream to its end in 256-byte chunks and closes it on success. Each digest byte is
     * masked to 0-255 and written as two lowercase hex digits: 0x0A gives "0a" and -1 gives "ff",
     * so the result has 32 characters. On a failure the stack trace is printed and "" is returned.
     */
    public static String md5Hex(final InputStream inputStream){
        String md5String = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[256];
            int len,i;
            while((len = inputStream.read(bytes))>=0){
                for(i=0;i<len;i++){
                    digest.update(bytes[i]);
                }
            }
            bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for(byte b: bytes){
                i = b & 0xff;
                if(i<0x10){
                    sb.append("0");
                }
                sb.append(Integer.toHexString(i));
            }

            md5String = sb.toString();
            inputStream.close();
        }catch(NoSuchElementException|NoSuchAlgorithmException|IOException e){
            e.printStackTrace();
        }
        return md5String;
    }

    /**
     * Opens the file in append mode, so each call adds one entry after the previous ones. Write
     * errors are only printed.
     */
    public static void appendErrorLog(File errorLog,Throwable t){
        try(FileOutputStream fileOutputStream = new FileOutputStream(errorLog,true)) {
            String data = AppUtils.stackTraceToString(t);
            fileOutputStream.write(data.getBytes());
            fileOutputStream.flush();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * With no saved "Uid", a fresh random hash of a UUID is used for this call.
     */
    public static String getDeviceUid(Context context){
        String uid = PrefsHelper.getDefaultPreferences(context).getString("Uid", "");
        if(uid.isEmpty()){
            uid = md5String(UUID.randomUUID().toString());
        }
        // getDeviceIdentifier type 2 is the MAC address, 1 the subscriber id and 0 the device id.
        // Any of them may be null.
        String macAddress = getDeviceIdentifier(context, 2);
        String imsi = getDeviceIdentifier(context, 1);
        String deviceId = getDeviceIdentifier(context, 0);
        // 设备标识的MD5与保存的Uid相符时使用该标识的MD5
        String matchedUid = null;
        if(isMd5Match(imsi, uid)){
            matchedUid = md5String(imsi);
        }else if(isMd5Match(deviceId, uid)){
            matchedUid = md5String(deviceId);
        }else if(isMd5Match(macAddress, uid)){
            matchedUid = md5String(macAddress);
        }
        if(!StringUtils.isEmpty(matchedUid)){
            return matchedUid;
        }
        return uid;
    }

    /**
     * Returns true when the value is out of range, and when showHint is set also shows why. The
     * first check compares magnitude, so negative values always pass it. The second counts
     * significant digits. Unparseable input becomes zero and passes both checks. With the
     * defaults, 10000000000 fails the first check ("value exceeds the system maximum") and
     * 9999999999.99 passes both.
     */
    public static <T extends Comparable<T>> boolean checkNumberRange(
            T compareValue,
            Context context,
            boolean showHint,
            double maxValue,
            int precision){
        BigDecimal bigDecimal = AppUtils.toBigDecimal(compareValue);
        if(bigDecimal.doubleValue()>=maxValue){
            if(showHint){
                DialogUtils.showMessage(context, "数值超过系统允许最大值");
            }
            return true;
        }
        // The second message says the digits plus decimal places exceed the allowed count.
        if(exceedsPrecision(bigDecimal,precision)){
            if(showHint){
                DialogUtils.showMessage(context, "数值+小数位超过系统允许最大位数");
            }
            return true;
        }
        return false;
    }
    /**
     * Type 0 gives the device id, type 1 the subscriber id, and any other value the MAC address.
     * On API 23 and later, without READ_PHONE_STATE, every type returns null, including the MAC.
     * Any exception, such as a SecurityException from the telephony calls, also gives null.
     */
    @SuppressLint("HardwareIds")
    private static String getDeviceIdentifier(Context context,int type){
        if (Build.VERSION.SDK_INT >= 23
                &&context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=
                PackageManager.PERMISSION_GRANTED){
            return null;
        }
        try{
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            switch (type){
                case 0: //deviceId
                    return tm!=null?tm.getDeviceId():null;
                case 1:
                    return tm!=null?tm.getSubscriberId():null;
                default:
                    String macAddress;
                    if(wm!=null){
                        macAddress = wm.getConnectionInfo().getMacAddress();
                    }else{
                        macAddress = "";
                    }
                    // The MAC from WifiManager is dropped when it is empty or the fixed
                    // 02:00:00:00:00:00 that newer Android versions report, and the wlan0
                    // interface is read instead. That address uses '-' separators, not ':'.
                    if(StringUtils.isEmpty(macAddress) || "02:00:00:00:00:00".equals(macAddress)){
                        macAddress = getWlanMacAddress();
                    }
                    return macAddress;

            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The archive must parse, carry signatures and have this app's package name. Its signature
     * array must then equal the installed package's array element by element and in the same
     * order. An unknown installed package gives false.
     */
    @SuppressWarnings("deprecation")
    private static boolean isSignedLikeApp(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Nothing is launched when the signatures differ, and only a message is shown. Otherwise the
     * APK's URI is opened with the package-archive MIME type and a read grant, wrapped in a
     * chooser titled "please choose". FLAG_ACTIVITY_NEW_TASK lets context be a non-activity
     * context.
     */
    private static void installApk(BaseActivity activity,File tmpFile,Context context, DialogInterface dialog, int which) {
        if (!isSignedLikeApp(activity, tmpFile)) {
            DialogUtils.showMessage(context, "安装文件签名与当前应用不一致，无法安装");
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = activity.getFileUri(tmpFile);
        String mimeType = "application/vnd.android.package-archive";
        intent.setDataAndType(contentUri, mimeType);
        Intent chooserIntent = Intent.createChooser(intent, "请选择");
        if (chooserIntent != null) {
            context.startActivity(chooserIntent);
        }
    }

    /**
     * Builds a new deque on each call, in insertion order. The first entry is the account-set
     * table with -1, then ids 5000 to 5041 in sequence, then 185 and 104 at the end, 45 entries in
     * all. Each entry holds a number, a table name and a display label.
     */
    public static Deque<Pair2<Integer, String, String>> getSyncTables(){
        Deque<Pair2<Integer, String, String>> syncTables = new ArrayDeque<>();
        syncTables.add(new Pair2<>(-1,"ZTlist","账套数据"));
        syncTables.add(new Pair2<>(5000,"UserList","操作员列"));
        syncTables.add(new Pair2<>(5001,"UserPower","业务权限"));
        syncTables.add(new Pair2<>(5002,"UserModule","模块权限"));
        syncTables.add(new Pair2<>(5003,"products","商品信息"));
        syncTables.add(new Pair2<>(5004,"ProdAddition","价格信息"));
        syncTables.add(new Pair2<>(5005,"Units","往来单位信息"));
        syncTables.add(new Pair2<>(5006,"UnitAddress","联系地址信息"));
        syncTables.add(new Pair2<>(5007,"Employees","职员信息"));
        syncTables.add(new Pair2<>(5008,"Departments","部门信息"));
        syncTables.add(new Pair2<>(5009,"StorHouses","仓库信息"));
        syncTables.add(new Pair2<>(5010,"SystemInformation","系统配置"));
        syncTables.add(new Pair2<>(5011,"SystemDecimal","小数位配置"));
        syncTables.add(new Pair2<>(5012,"PriceFieldMap","价格对照"));
        syncTables.add(new Pair2<>(5013,"StorHouseAuthorize","仓库授权信息"));
        syncTables.add(new Pair2<>(5014,"UnitAuthorize","往来单位授权信息"));
        syncTables.add(new Pair2<>(5015,"DepartmentAuthorize","部门授权信息"));
        syncTables.add(new Pair2<>(5016,"ProductAuthorize","商品授权信息"));
        syncTables.add(new Pair2<>(5017,"CashBankAuthorize","账户授权信息"));
        syncTables.add(new Pair2<>(5018,"RecAccounts","收款账户信息"));
        syncTables.add(new Pair2<>(5019,"PayAccounts","付款账户信息"));
        syncTables.add(new Pair2<>(5020,"VipCards","会员卡信息"));
        syncTables.add(new Pair2<>(5021,"VIPCardProdJF","会员卡积分信息"));
        syncTables.add(new Pair2<>(5022,"VIPCardProddis","会员卡折扣信息"));
        syncTables.add(new Pair2<>(5023,"TJSalesAdv","特价促销信息"));
        syncTables.add(new Pair2<>(5024,"TJSalesAdvList","特价商品信息"));
        syncTables.add(new Pair2<>(5025,"TJSalesAdvUnits","特价往来信息"));
        syncTables.add(new Pair2<>(5026,"TJStorHouse","促销仓库信息"));
        syncTables.add(new Pair2<>(5027,"SetPriceSystem","系统价格配置"));
        syncTables.add(new Pair2<>(5028,"ProductStorePrice","仓库价格信息"));
        syncTables.add(new Pair2<>(5029,"UnitPricelogInfo","单位价格跟踪"));
        syncTables.add(new Pair2<>(5030,"StorPricelogInfo","仓库价格跟踪"));
        syncTables.add(new Pair2<>(5031,"StorageInfo","库存信息"));
        syncTables.add(new Pair2<>(5032,"QuotePriceLogInfo","商品报价信息"));
        syncTables.add(new Pair2<>(5033,"StorTrayRelation","仓库货位信息"));
        syncTables.add(new Pair2<>(5034,"ProductStorTrayRelation","商品货位信息"));
        syncTables.add(new Pair2<>(5035,"StorageListP","商品序列号信息"));
        syncTables.add(new Pair2<>(5036,"Tray","货位信息"));
        syncTables.add(new Pair2<>(5037,"CostAuthorize","费用授权信息"));
        syncTables.add(new Pair2<>(5038,"EmployerAuthorize","职员授权信息"));
        syncTables.add(new Pair2<>(5039,"RetailConfig","零售价格配置"));
        syncTables.add(new Pair2<>(5040,"BusType","系统业务类型"));
        syncTables.add(new Pair2<>(5041,"Area","地区信息"));
        syncTables.add(new Pair2<>(185,"ElectronicScales","电子秤配置"));
        syncTables.add(new Pair2<>(104,"companyinfo","公司信息"));
        return syncTables;
    }
    /**
     * Rows whose ListID reads below 0 are skipped, and a missing ListID reads as 0, so that row is
     * kept. Gift rows add only their tax-inclusive amount to gifsmoney. Other rows add to the
     * discounted, plain and tax-inclusive totals. Every kept row adds its quantity, its inspected
     * quantity and 1 to goodscount. Cost, accrued cost and freight tax are summed only where the
     * product attribute reads false.
     */
    public static <T extends Map<String,Object>> Map<String,BigDecimal> summarizeSales(List<T> saleList) {
        Map<String,BigDecimal> summary = new HashMap<>();
        boolean exist = false;
        BigDecimal number = BigDecimal.ZERO;
        BigDecimal totDisMoney = BigDecimal.ZERO;
        BigDecimal gifsMoney = BigDecimal.ZERO;
        BigDecimal incTaxMoney = BigDecimal.ZERO;
        BigDecimal totalmoney = BigDecimal.ZERO;
        BigDecimal yanhuonum = BigDecimal.ZERO;
        BigDecimal goodscount = BigDecimal.ZERO;
        BigDecimal cosmoney = BigDecimal.ZERO;
        BigDecimal costTotalMoney = BigDecimal.ZERO;
        BigDecimal freightTax = BigDecimal.ZERO;
        for(Map<String,Object> data:saleList){
            if(toInt(data.get("ListID"))<0){
                continue;
            }
            if(toBoolean(data.get("赠品"))){
                gifsMoney = gifsMoney.add(toBigDecimal(data.get("含税金额")));
            }else{
                //赠品不统计在内
                totDisMoney = totDisMoney.add(toBigDecimal(data.get("折后金额")));
                totalmoney = totalmoney.add(toBigDecimal(data.get("金额")));
                incTaxMoney = incTaxMoney.add(toBigDecimal(data.get("含税金额")));
            }
            number = number.add(toBigDecimal(data.get("数量")));
            yanhuonum = yanhuonum.add(toBigDecimal(data.get("验货数量")));
            goodscount = goodscount.add(BigDecimal.ONE);
            exist = true;
            if(!toBoolean(data.get("商品属性"))) {
                cosmoney = cosmoney.add(toBigDecimal(data.get("成本金额")));
                costTotalMoney = costTotalMoney.add(toBigDecimal(data.get("应计成本费用")));
                freightTax = freightTax.add(toBigDecimal(data.get("运费税金")));
            }
        }
        summary.put("number",number);
        summary.put("totaldismoney",totDisMoney);
        summary.put("incTaxmoney",incTaxMoney);
        summary.put("gifsmoney",gifsMoney);
        summary.put("totalmoney",totalmoney);
        summary.put("yanhuonum",yanhuonum);
        summary.put("goodscount",goodscount);
        summary.put("cosmoney",cosmoney);
        summary.put("costTotalMoney",costTotalMoney);
        summary.put("freightTax",freightTax);
        // Example: a row {ListID 1, quantity 2, amount 10, tax-inclusive 11.3}, a row with ListID
        // -1, and a gift row {ListID 2, quantity 1, tax-inclusive 5} give number 3, totalmoney 10,
        // incTaxmoney 11.3, gifsmoney 5, goodscount 2 and exist 1. An empty list gives all zeros
        // and exist -1.
        if(exist){
            summary.put("exist",BigDecimal.ONE);
        }else{
            summary.put("exist",BigDecimal.valueOf(-1));
        }
        return summary;
    }

    private static boolean isInteger(Object value){
        return value!=null&&INTEGER_PATTERN.matcher(String.valueOf(value)).matches();
    }

    /**
     * The limits are a magnitude below 1E10 and at most 14 significant digits.
     */
    public static <T extends Comparable<T>> boolean checkDefaultNumberRange(
            T compareValue,
            Context context,
            boolean showHint){
        return checkNumberRange(compareValue,context,showHint,1E10,14);
    }

    /**
     * A Number is truncated by intValue, so 3.9 gives 3. Text must match INTEGER_PATTERN
     * completely, so "12.0" and " 12" give defVal. Ten-digit text beyond the int range, such as
     * "3000000000", makes parseInt throw, and that also gives defVal.
     */
    public static int toIntOrDefault(Object value,int defVal){
        if(value instanceof Number){
            return ((Number)value).intValue();
        }
        try{
            if(isInteger(value)) {
                return Integer.parseInt(String.valueOf(value));
            }
        }catch(NumberFormatException ignored){}
        return defVal;
    }
    public static int toInt(Object value){
        return toIntOrDefault(value,0);
    }
    /**
     * Uses the first interface named wlan0 (by name or display name). Each byte becomes two
     * lowercase hex digits, and the bytes are joined with '-', as in "0a-1b-...". The result is
     * null when there is no wlan0 or it has no hardware address.
     */
    private static String getWlanMacAddress(){
        String macSerial = null;
        try{
            for(Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                interfaces.hasMoreElements();){
                NetworkInterface interf = interfaces.nextElement();
                if("wlan0".equals(interf.getName()) || "wlan0".equals(interf.getDisplayName())){
                    byte addr[] = interf.getHardwareAddress();
                    if(addr==null){ return null;}
                    int ch;
                    StringBuilder buf = new StringBuilder();
                    for(byte b: addr){
                        ch = b<0?b+256:b;
                        if(ch<16){
                            buf.append('0');
                        }
                        buf.append(Integer.toHexString(ch));
                        buf.append('-');
                    }
                    buf.deleteCharAt(buf.length()-1);
                    macSerial = buf.toString();
                    break;
                }
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        return macSerial;
    }
    /**
     * True only when every bit of flag is set in value: hasFlag(6,2) is true and hasFlag(6,3) is
     * false, because 6&3 is 2. A flag of 0 is always true.
     */
    public static boolean hasFlag(int value,int flag){
        return (value&flag)==flag;
    }

    /**
     * Returns the shared map itself, so a change made by one caller is seen by all. The
     * purchase-order and sales-order alert keys both open PartnerList's neighbour PurchaseList,
     * and the remaining keys are short menu codes.
     */
    public static Map<String, Class<? extends Activity>> getActivityClasses() {
        if(activityClassMap.size()>0){
            return activityClassMap;
        }
        activityClassMap.put("超期应付款", OutTimePay.class);
        activityClassMap.put("超期应收款", OutTimeRec.class);
        activityClassMap.put("保质期报警", ShelfLife.class);
        activityClassMap.put("上限报警", StockUpperLimit.class);
        activityClassMap.put("下限报警", StockLowerLimit.class);
        activityClassMap.put("过生日会员查询", MembersBirthday.class);
        activityClassMap.put("负库存报警", NegativeStore.class);
        activityClassMap.put("进货订单报警", PurchaseList.class);
        activityClassMap.put("销售订单报警", PurchaseList.class);
        activityClassMap.put("ph",Ranking.class);
        activityClassMap.put("bb",Report.class);
        activityClassMap.put("kh",CustomerManage.class);
        activityClassMap.put("sp",GoodsManage.class);
        activityClassMap.put("rb", DailyReport.class);
        activityClassMap.put("kc",NowStockSearch.class);
        activityClassMap.put("vip",MemberShipSearch.class);
        activityClassMap.put("wldwfytj", PartnerCostList.class);
        activityClassMap.put("ddqd", SignInActivity.class);
        activityClassMap.put("pzgl",TakePicActivity.class);
        return activityClassMap;
    }


    /** Whole numbers (INTEGER_PATTERN) and decimals (DECIMAL_PATTERN) under the names input filters use. */
    public static final Pattern INT_PATTERN = INTEGER_PATTERN;
    /**
     * Both names point to the same compiled Pattern instances as the originals.
     */
    public static final Pattern FLOAT_PATTERN = DECIMAL_PATTERN;
    /** Places kept for report quantities. */
    public static final int SCALE = StringUtils.SCALE;
    /** A bundle handed from a list to the screen it opens. */
    public static Bundle pendingBundle;

    /**
     * Summary mode with the default scale: no padding, and trailing zeros and the dot are removed.
     * "12.50" gives "12.5" and 3 gives "3".
     */
    public static String formatString(Object value){
        return formatAmount(value, StringUtils.DEFAULT_SCALE, true);
    }
    public static String formatString(Object value,int scale){
        return formatAmount(value, scale, true);
    }
    /**
     * The same as formatAmount, for callers that use this name.
     */
    public static String formatString(Object value,int scale,boolean isSummary){
        return formatAmount(value, scale, isSummary);
    }
    /**
     * Non-summary mode, so whole numbers get ".00".
     */
    public static String formatNumber(Object value,int scale){
        return formatWithScale(value, scale);
    }
    public static BigDecimal parse(Object value){
        return toBigDecimal(value);
    }
    public static BigDecimal parse(Object value,int scale){
        return toScaledBigDecimal(value, scale);
    }
    public static BigDecimal bigDecimal(Object value){
        return toBigDecimal(value);
    }
    /**
     * Unparseable input gives 0.0 through toBigDecimal's zero.
     */
    public static double toDouble(Object value){
        return toBigDecimal(value).doubleValue();
    }
    public static int toInteger(Object value){
        return toInt(value);
    }
    public static int toI(Object value){
        return toInt(value);
    }
    public static int parseInt(Object value){
        return toInt(value);
    }
    public static boolean isTrue(Object value){
        return toBoolean(value);
    }
    public static boolean isNumber(Object value){
        return isDecimal(value);
    }
    public static boolean isDdType(int orderTypeId){
        return StringUtils.isDdType(orderTypeId);
    }
    /**
     * join and concat forward to the same StringUtils.concat and give the same result.
     */
    public static String join(Object... values){
        return StringUtils.concat(values);
    }
    public static String concat(Object... values){
        return StringUtils.concat(values);
    }
    /** A character code read back from its three digits. */
    public static int toCharCode(int value){
        return value;
    }
    /** Bill title -> bill type id. */
    public static Map<String, Integer> nameToCode(){
        return StringUtils.getOrderTypeIds();
    }
    /** Bill key (all_orders) -> bill title. */
    public static Map<String, String> codeToName(){
        return StringUtils.getOrderNames();
    }
    /** Copies a long-pressed text to the clipboard. */
    public static void handleTextLongClick(Context context,String text){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard==null){ return; }
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        DialogUtils.showToast(context, "已复制:" + text);
    }
    /** Forgets the cached permissions and settings (on logout). */
    public static void clearCaches(){
        ConfigLoader.clearCaches();
    }
    public static void showMessage(Context context,String message){
        DialogUtils.showMessage(context, message);
    }
    public static void showMessageRes(Context context,int resId){
        DialogUtils.showMessage(context, resId);
    }
    public static void showError(Context context,Throwable throwable){
        DialogUtils.showError(context, throwable);
    }
    /**
     * onCancel may be null, as in showInstallConfirm. cancelable false keeps the dialog open until
     * a button is pressed.
     */
    public static void showConfirm(Context context,String message,DialogInterface.OnClickListener onOk,
                                   DialogInterface.OnClickListener onCancel,boolean cancelable){
        DialogUtils.showConfirmDialog(context, message, onOk, onCancel, cancelable);
    }
}
