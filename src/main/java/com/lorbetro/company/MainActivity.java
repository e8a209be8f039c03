/*
 * Hosts one WebView that loads a bundled HTML page and gives its JavaScript a bridge named
 * "Android". Through the bridge the page stores key and config JSON, saves base64 media, shares a
 * saved file and asks a chat model. An ask call runs on its own thread. call picks the endpoint
 * and request shape for the provider, post sends the request and maps failures through arabicFor,
 * and js hands the reply or error to window.onAiReply. The back button asks the page's
 * window.appBack first and closes the activity only when the page has nothing to go back to.
 */
package com.lorbetro.company;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;

/* واجهة WebView — مساعد ذكي (Cerebras / Mistral / Gemini / Cloudflare).
   مفاتيح الـ AI بتتخزن في التليفون وبتتبعت للمزوّد مباشرة. */
public class MainActivity extends Activity {
    /**
     * The activity's only view. It is set in onCreate, and both js and onBackPressed rely on it
     * being there.
     */
    private WebView web;
    /**
     * Private preferences file "company" holding two strings, "keys" and "cfg". The Bridge reads
     * and writes each one whole.
     */
    private SharedPreferences sp;

    @Override
    @SuppressWarnings("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("company", MODE_PRIVATE);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        // JavaScript must be on for the page to reach the Android bridge and for the
        // evaluateJavascript calls in js and onBackPressed to run.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Only the app's own pages stay in this WebView, since the bridge is exposed to every page
        // it loads; any other link opens in the browser.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning false lets the WebView load asset URLs itself. Any other URL returns
                // true after the view intent is tried, so the page stays put even when no app can
                // open the link.
                if (url.startsWith("file:///android_asset/")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException ignored) {}
                return true;
            }
        });
        web.setBackgroundColor(Color.parseColor("#0B0906"));
        // The bridge is registered before loadUrl, so window.Android is present when the scripts
        // in index.html run.
        web.addJavascriptInterface(new Bridge(), "Android");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    /**
     * evaluateJavascript must run on the UI thread, but ask calls this from a worker thread, so
     * the code is posted with runOnUiThread. The script's result is discarded.
     */
    private void js(final String code) {
        runOnUiThread(new Runnable() { public void run() { web.evaluateJavascript(code, null); } });
    }

    /**
     * Turns any string into a quoted, escaped JSON string literal, so model text can go straight
     * into a JavaScript call. For example, a"b becomes "a\"b", and null becomes an empty literal.
     */
    private static String q(String s) {
        try { return JSONObject.quote(s == null ? "" : s); } catch (Exception e) { return "\"\""; }
    }

    /* نداء الـ AI — بيرجع نص الرد. بيرمي Exception بتحمل سبب عربي مفهوم. */
    private String call(String prov, String model, String keysJson, String sys, String usr) throws Exception {
        // A blank model is rejected before any key lookup, so this message takes precedence over
        // the missing-key messages.
        if (model == null || model.trim().length() == 0) throw new Exception("اكتب اسم الموديل في الإعدادات");
        JSONObject keys;
        // Null or malformed keys JSON becomes an empty object, so the user sees the provider's
        // missing-key message instead of a parse error.
        try { keys = new JSONObject(keysJson == null ? "{}" : keysJson); } catch (Exception e) { keys = new JSONObject(); }

        if ("gemini".equals(prov)) {
            /* Google Gemini */
            String k = keys.optString("gemini", "").trim();
            if (k.length() == 0) throw new Exception("مفيش مفتاح Google Gemini محفوظ");
            // Gemini takes the key as a URL-encoded query parameter rather than a header, which is
            // why post gets a null bearer below.
            String url = "https://generativelanguage.googleapis.com/v1beta/models/"
                    + model.trim() + ":generateContent?key=" + URLEncoder.encode(k, "UTF-8");
            JSONObject body = new JSONObject();
            JSONArray contents = new JSONArray();
            JSONObject msg = new JSONObject();
            msg.put("role", "user");
            JSONArray parts = new JSONArray();
            // Gemini gets a single user message: the system prompt, a blank line, then the user
            // prompt. For example, sys "Be brief" and usr "Hi" give "Be brief\n\nHi".
            JSONObject p = new JSONObject(); p.put("text", sys + "\n\n" + usr); parts.put(p);
            msg.put("parts", parts); contents.put(msg); body.put("contents", contents);
            JSONObject gen = new JSONObject(); gen.put("temperature", 0.7); body.put("generationConfig", gen);
            String resp = post(url, null, body.toString());
            // Takes the first candidate's first part. Any missing field throws a JSONException,
            // and its message reaches the page unchanged through ask.
            return new JSONObject(resp).getJSONArray("candidates").getJSONObject(0)
                    .getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text");
        }

        if ("cloudflare".equals(prov)) {
            /* Cloudflare Workers AI — محتاج Account ID وتوكن */
            String acct = keys.optString("cf_account", "").trim();
            String tok = keys.optString("cf_token", "").trim();
            if (acct.length() == 0 || tok.length() == 0) throw new Exception("محتاج Account ID و API token بتوع Cloudflare");
            // The account ID and model name form the path. The token travels separately as a
            // Bearer header set by post.
            String url = "https://api.cloudflare.com/client/v4/accounts/" + acct + "/ai/run/" + model.trim();
            JSONObject body = new JSONObject();
            JSONArray msgs = new JSONArray();
            JSONObject m1 = new JSONObject(); m1.put("role", "system"); m1.put("content", sys); msgs.put(m1);
            JSONObject m2 = new JSONObject(); m2.put("role", "user"); m2.put("content", usr); msgs.put(m2);
            body.put("messages", msgs);
            String resp = post(url, tok, body.toString());
            JSONObject r = new JSONObject(resp);
            // Cloudflare wraps the text in result.response. A missing result and an empty response
            // each get their own Arabic error instead of a JSON exception.
            JSONObject result = r.optJSONObject("result");
            if (result == null) throw new Exception("Cloudflare رجّع رد مش مفهوم");
            String out = result.optString("response", "");
            if (out.length() == 0) throw new Exception("Cloudflare رجّع رد فاضي");
            return out;
        }

        /* Cerebras / Mistral — كلاهم شكل OpenAI-compatible */
        String url, key;
        // Provider names match exactly and case-sensitively. Any name other than the four handled
        // here ends in the unknown-provider exception, which quotes the given name, so null shows
        // as "null".
        if ("cerebras".equals(prov)) { url = "https://api.cerebras.ai/v1/chat/completions"; key = keys.optString("cerebras", "").trim(); if (key.length() == 0) throw new Exception("مفيش مفتاح Cerebras محفوظ"); }
        else if ("mistral".equals(prov)) { url = "https://api.mistral.ai/v1/chat/completions"; key = keys.optString("mistral", "").trim(); if (key.length() == 0) throw new Exception("مفيش مفتاح Mistral محفوظ"); }
        else throw new Exception("مزوّد مش معروف: " + prov);
        JSONObject body = new JSONObject();
        // OpenAI-style APIs name the model in the body, while Gemini and Cloudflare put it in the
        // URL.
        body.put("model", model.trim());
        JSONArray msgs = new JSONArray();
        JSONObject m1 = new JSONObject(); m1.put("role", "system"); m1.put("content", sys); msgs.put(m1);
        JSONObject m2 = new JSONObject(); m2.put("role", "user"); m2.put("content", usr); msgs.put(m2);
        body.put("messages", msgs);
        String resp = post(url, key, body.toString());
        JSONObject r = new JSONObject(resp);
        return r.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
    }

    /* POST JSON — يفك خطأ الـ API لرسالة عربية مفهومة */
    private String post(String urlStr, String bearer, String body) throws Exception {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urlStr).openConnection();
            // The connect timeout is 20 s and the read timeout 90 s. A slow reply surfaces through
            // the SocketTimeoutException branch below.
            con.setConnectTimeout(20000); con.setReadTimeout(90000);
            con.setRequestMethod("POST"); con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (bearer != null) con.setRequestProperty("Authorization", "Bearer " + bearer);
            OutputStream os = con.getOutputStream();
            os.write(body.getBytes("UTF-8")); os.flush(); os.close();
            int code = con.getResponseCode();
            // Bodies of non-2xx responses come from the error stream. That stream can be null,
            // which leaves resp empty.
            InputStream is = (code >= 200 && code < 300) ? con.getInputStream() : con.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                // readLine drops line breaks. JSON bodies are unaffected, because newlines inside
                // JSON strings are escaped.
                String line; while ((line = br.readLine()) != null) sb.append(line); br.close();
            }
            String resp = sb.toString();
            if (code >= 200 && code < 300) return resp;
            /* apiMsg: رسالة الخطأ من رد الـ API الخام */
            String apiMsg = "";
            // Tries three error shapes in order: error.message, then errors[0].message, then
            // detail. A body that is not JSON leaves apiMsg empty.
            try {
                JSONObject e = new JSONObject(resp);
                JSONObject inner = e.optJSONObject("error");
                if (inner != null) apiMsg = inner.optString("message", "");
                else {
                    JSONArray errs = e.optJSONArray("errors");
                    if (errs != null && errs.length() > 0) apiMsg = errs.getJSONObject(0).optString("message", "");
                    if (apiMsg.length() == 0) apiMsg = e.optString("detail", "");
                }
            } catch (Exception ignored) {}
            // Falls back to the raw body cut to 200 characters, so a 500-character HTML error page
            // shows only its first 200.
            if (apiMsg.length() == 0) apiMsg = resp.length() > 200 ? resp.substring(0, 200) : resp;
            // This Exception is not an IOException, so it passes the catch blocks below unchanged.
            throw new Exception(arabicFor(code, apiMsg));
        } catch (UnknownHostException e) {
            throw new Exception("مفيش نت. اتأكد إن التليفون متصل بالإنترنت وجرب تاني.");
        } catch (SocketTimeoutException e) {
            throw new Exception("المزوّد اتأخر في الرد. جرب تاني بعد شوية.");
        } catch (IOException e) {
            throw new Exception("مش قادر يوصل للمزوّد. اتأكد من النت وجرب تاني.");
        } finally { if (con != null) con.disconnect(); }
    }

    /* رسالة عربية مفهومة حسب كود الخطأ */
    private static String arabicFor(int code, String raw) {
        String r = raw == null ? "" : raw.trim();
        String rl = r.toLowerCase();
        /* المفتاح الغلط بيتكشف من رسالة الرد قبل كود الخطأ */
        if (rl.contains("api key not valid") || rl.contains("api_key_invalid") || rl.contains("invalid api key")) {
            return "المفتاح غلط. راجع المفتاح في الإعدادات (" + code + ").";
        }
        // Reached only when no key phrase matched. A 400 whose text says "API key not valid"
        // already got the key message, while other 400s fall through to the check below.
        if (code == 401 || code == 403) return "المفتاح غلط أو مش مفعّل (" + code + "). راجع المفتاح في الإعدادات.";
        if (code == 402) return "المزوّد عايز رصيد مدفوع (402). المكتب ده مش مجاني.";
        if (code == 404) return "اسم الموديل مش موجود عند المزوّد (404). راجع اسم الموديل في الإعدادات.";
        if (code == 429) return "وصلت لحد الاستخدام المجاني (429). استنى شوية وجرب تاني.";
        // Only 400 and the final fallback append the provider's own text. The other codes replace
        // it with a fixed message.
        if (code == 400) return "المزوّد رفض الطلب (400). غالبًا اسم الموديل غلط في الإعدادات. " + r;
        if (code >= 500) return "المزوّد عنده مشكلة دلوقتي (" + code + "). جرب بعد شوية.";
        // Any other status, for example 409 with text "x", produces "خطأ 409: x".
        return "خطأ " + code + ": " + r;
    }

    /**
     * The script yields window.appBack()'s result, or 'no' if the page defines none. The callback
     * receives it as JSON text such as "\"no\"", hence contains. A null result also finishes the
     * activity, while any result without "no" keeps it open.
     */
    @Override public void onBackPressed() {
        web.evaluateJavascript("window.appBack?window.appBack():'no'", new ValueCallback<String>() {
            public void onReceiveValue(String v) { if (v == null || v.contains("no")) finish(); }
        });
    }

    /**
     * Methods called from JavaScript run on a WebView background thread, not the UI thread. That
     * is why replies go back through js.
     */
    public class Bridge {
        /**
         * Values are stored exactly as given. apply writes to disk later, but a following get sees
         * the new value at once.
         */
        @JavascriptInterface public String getKeys() { return sp.getString("keys", "{}"); }
        @JavascriptInterface public void setKeys(String v) { sp.edit().putString("keys", v).apply(); }
        @JavascriptInterface public String getCfg() { return sp.getString("cfg", "{}"); }
        @JavascriptInterface public void setCfg(String v) { sp.edit().putString("cfg", v).apply(); }

        /* حفظ صورة/فيديو في المعرض — بيرجع "OK:<uri>" أو "ERR:سبب" أو "FILE:<path>" لأندرويد قديم. */
        @JavascriptInterface public String saveMedia(String kind, String name, String mime, String base64) {
            try {
                // Invalid base64 throws here and comes back as an ERR: string from the outer
                // catch.
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                // Android 10 and later saves through MediaStore into a subfolder of Movies or
                // Pictures. Older versions write to the app's external files folder and create no
                // gallery entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Any kind other than exactly "video" is saved as an image.
                    boolean isVid = "video".equals(kind);
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        (isVid ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Alsharika");
                    Uri col = isVid ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // The gallery entry is created before the bytes are written. If writing fails,
                    // the entry is deleted so no empty item is left, and the error is rethrown to
                    // the outer catch.
                    Uri uri = getContentResolver().insert(col, cv);
                    if (uri == null) return "ERR:مش قادر يعمل ملف في المعرض";
                    try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                        os.write(data); os.flush();
                    } catch (Exception e) { getContentResolver().delete(uri, null, null); throw e; }
                    return "OK:" + uri.toString();
                } else {
                    // The result of mkdirs is not checked. If the folder is missing,
                    // FileOutputStream throws and the ERR path reports it.
                    File dir = new File(getExternalFilesDir(null), "out");
                    dir.mkdirs();
                    // The name is used as given, so a file with the same name is truncated and
                    // overwritten.
                    File f = new File(dir, name);
                    try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); fos.flush(); }
                    return "FILE:" + f.getAbsolutePath();
                }
            } catch (Exception e) {
                // Falls back to the class name so the text after ERR: is never null.
                String m = e.getMessage();
                return "ERR:" + (m == null ? e.getClass().getSimpleName() : m);
            }
        }

        /* مشاركة ملف محفوظ بـ content URI — بيفتح شاشة المشاركة بتاعة أندرويد. */
        @JavascriptInterface public String shareMedia(String uriStr, String mime) {
            try {
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType(mime);
                it.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriStr));
                // The read grant lets the receiving app open the content URI it is handed.
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(it, "شارك من الشركة"));
                // OK means the chooser was launched, not that anything was shared.
                return "OK";
            } catch (Exception e) {
                String m = e.getMessage();
                return "ERR:" + (m == null ? e.getClass().getSimpleName() : m);
            }
        }

        /**
         * Returns immediately. Each request gets its own thread, so replies can arrive out of
         * order, and the page matches them by reqId in window.onAiReply(reqId, text, error), where
         * error is empty on success.
         */
        @JavascriptInterface public void ask(final String reqId, final String prov, final String model, final String keys, final String sys, final String usr) {
            new Thread(new Runnable() { public void run() {
                try {
                    String out = call(prov, model, keys, sys, usr);
                    js("window.onAiReply(" + q(reqId) + "," + q(out) + ",\"\")");
                } catch (Exception e) {
                    // An empty message is replaced by the class name, so a failure always reaches
                    // the page with a non-empty error.
                    String m = e.getMessage(); if (m == null || m.length() == 0) m = e.getClass().getSimpleName();
                    js("window.onAiReply(" + q(reqId) + ",\"\"," + q(m) + ")");
                }
            }}).start();
        }
    }
}
