/*
 * Sends requests through MainActivity's page bridge to AiStub and checks the exact script the
 * activity evaluates back in the WebView. The reply arrives asynchronously, so ask() pumps the
 * main looper and sleeps between tries until a script for its request id appears. answer() and
 * error() build the expected script with JSONObject.quote, so escaping must match byte for byte. A
 * stub started with key k1, account acct and model m-1 serves the success cases. The error cases
 * use a stub expecting k2 and m-2, then a stopped stub.
 */
package com.lorbetro.company;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AiStub;

/** Bridge.ask against stubs/AiStub, which the surefire settings put at the providers' hosts. */
@RunWith(RobolectricTestRunner.class)
public class AskTest {
    /**
     * Every provider key is k1, matching the first stub; for Cloudflare the stub compares cf_token
     * as the Bearer token and cf_account against the URL's account.
     */
    static final String KEYS = "{\"gemini\":\"k1\",\"cf_account\":\"acct\",\"cf_token\":\"k1\",\"cerebras\":\"k1\",\"mistral\":\"k1\"}";
    final MainActivity activity = MainActivityTest.start();

    /** Asks through the page's bridge and returns the script that MainActivity sent back to the page. */
    String ask(String id, String prov, String model, String keys) throws InterruptedException {
        // The user text holds quotes, so the escaping is checked through the request, the stub's
        // echo and the reply script.
        MainActivityTest.bridge(activity).ask(id, prov, model, keys, "sys", "hi \"you\"");
        // The wait is up to 500 tries of 20 ms, about 10 seconds, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = MainActivityTest.web(activity).getLastEvaluatedJavascript();
            // Matching on the id skips a script left over from an earlier ask.
            if (js != null && js.startsWith("window.onAiReply(\"" + id + "\"")) return js;
            Thread.sleep(20);
        }
        throw new AssertionError("no reply to " + id);
    }

    /**
     * A success has an empty third argument; error() below puts the empty string second instead.
     */
    static String answer(String id, String text) { return "window.onAiReply(" + JSONObject.quote(id) + "," + JSONObject.quote(text) + ",\"\")"; }

    static String error(String id, String msg) { return "window.onAiReply(" + JSONObject.quote(id) + ",\"\"," + JSONObject.quote(msg) + ")"; }

    @Test public void eachProviderAnswers() throws Exception {
        AiStub stub = new AiStub("k1", "acct", "m-1").start();
        try {
            // " m-1 " is trimmed before use, or the stub would answer 404. Gemini's last text
            // field joins the system and user text with a blank line; the other providers echo
            // only the user message.
            assertEquals(answer("g", "m-1: sys\n\nhi \"you\""), ask("g", "gemini", " m-1 ", KEYS));
            assertEquals(answer("cf", "m-1: hi \"you\""), ask("cf", "cloudflare", "m-1", KEYS));
            assertEquals(answer("ce", "m-1: hi \"you\""), ask("ce", "cerebras", "m-1", KEYS));
            assertEquals(answer("mi", "m-1: hi \"you\""), ask("mi", "mistral", "m-1", KEYS));
        } finally {
            stub.stop();
        }
    }

    @Test public void errorsComeBackInArabic() throws Exception {
        // A blank model fails before the unknown provider "nobody" is looked at, unlike the case
        // below.
        assertEquals(error("1", "اكتب اسم الموديل في الإعدادات"), ask("1", "nobody", " ", KEYS));
        assertEquals(error("2", "مفيش مفتاح Google Gemini محفوظ"), ask("2", "gemini", "m-1", "{}"));
        // Keys that are not JSON give the same missing-key error rather than an exception.
        assertEquals(error("3", "مفيش مفتاح Mistral محفوظ"), ask("3", "mistral", "m-1", "not json"));
        assertEquals(error("4", "محتاج Account ID و API token بتوع Cloudflare"), ask("4", "cloudflare", "m-1", "{\"cf_account\":\"acct\"}"));
        assertEquals(error("5", "مزوّد مش معروف: nobody"), ask("5", "nobody", "m-1", KEYS));
        // This stub expects k2 and m-2 while KEYS holds k1, so Gemini gets 400 and Cerebras 401,
        // each reported with its status code.
        AiStub stub = new AiStub("k2", "acct", "m-2").start();
        try {
            assertEquals(error("6", "المفتاح غلط. راجع المفتاح في الإعدادات (400)."), ask("6", "gemini", "m-2", KEYS));
            assertEquals(error("7", "المفتاح غلط أو مش مفعّل (401). راجع المفتاح في الإعدادات."), ask("7", "cerebras", "m-2", KEYS));
            String k2 = KEYS.replace("k1", "k2");
            // With k2 keys the key passes but m-1 is not the stub's m-2, giving the 404 message.
            assertEquals(error("8", "اسم الموديل مش موجود عند المزوّد (404). راجع اسم الموديل في الإعدادات."), ask("8", "cloudflare", "m-1", k2));
        } finally {
            stub.stop();
        }
        // After stop() nothing listens on 443, so the connection failure message comes back.
        assertEquals(error("10", "مش قادر يوصل للمزوّد. اتأكد من النت وجرب تاني."), ask("10", "mistral", "m-2", KEYS));
    }
}
