/* AiStub: a stand-in for the four AI providers that MainActivity.call posts to (Google Gemini,
   Cloudflare Workers AI, Cerebras, Mistral), which can't be reached here. It is no AI: it answers
   HTTPS on 127.0.0.1:443, at the paths and in the shapes that call sends and reads, with the model's
   name and the user's text given back. stubs/hosts points the providers' hosts here, and
   stubs/ai-stub.p12 is its certificate and the app's trust store (javax.net.ssl.trustStore).
   Alone: java <the README's JVM settings> stubs/AiStub.java [key [cf_account [model]]] */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AiStub {
    private final String key, account, model;
    private HttpsServer server;

    public AiStub(String key, String account, String model) {
        this.key = key; this.account = account; this.model = model;
    }

    public AiStub start() throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        boolean keyOk = ("Bearer " + key).equals(bearer);
        int code = 200;
        String out;
        Matcher m;
        // Unlike the real services, nothing is generated: a success echoes the model name and the
        // last matching field as sent, e.g. model m-1 with user text hi "you" answers m-1: hi
        // "you", which is what AskTest expects.
        if ((m = Pattern.compile("/v1beta/models/(.+):generateContent").matcher(path)).matches()) {
            String query = ex.getRequestURI().getQuery();
            if (!("key=" + key).equals(query)) { code = 400; out = "{\"error\":{\"message\":\"API key not valid. Please pass a valid API key.\"}}"; }
            else if (!model.equals(m.group(1))) { code = 404; out = "{\"error\":{\"message\":\"model is not found\"}}"; }
            else out = "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"" + reply(m.group(1), body, "text") + "\"}]}}]}";
        } else if ((m = Pattern.compile("/client/v4/accounts/([^/]+)/ai/run/(.+)").matcher(path)).matches()) {
            if (!keyOk || !account.equals(m.group(1))) { code = 401; out = "{\"errors\":[{\"message\":\"Authentication error\"}]}"; }
            else if (!model.equals(m.group(2))) { code = 404; out = "{\"errors\":[{\"message\":\"No such model\"}]}"; }
            else out = "{\"result\":{\"response\":\"" + reply(m.group(2), body, "content") + "\"}}";
        } else if (path.equals("/v1/chat/completions")) {
            String asked = field(body, "model");
            if (!keyOk) { code = 401; out = "{\"detail\":\"Unauthorized\"}"; }
            else if (!model.equals(asked)) { code = 404; out = "{\"error\":{\"message\":\"Model does not exist\"}}"; }
            else out = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"" + reply(asked, body, "content") + "\"}}]}";
        } else { code = 404; out = "{\"detail\":\"Not Found\"}"; }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** The answer: the model's name and the request's last text, still escaped as in the JSON body. */
    private static String reply(String model, String body, String name) {
        return model + ": " + field(body, name);
    }

    /** The last string value under that name in a JSON body, left escaped. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        String last = "";
        while (m.find()) last = m.group(1);
        return last;
    }

    public static void main(String[] args) throws Exception {
        new AiStub(args.length > 0 ? args[0] : "stub-key", args.length > 1 ? args[1] : "stub-account",
                args.length > 2 ? args[2] : "stub-model").start();
        System.out.println("AiStub answering on 127.0.0.1:443");
    }
}
