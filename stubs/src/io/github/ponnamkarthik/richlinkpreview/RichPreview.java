// Stand-in for the rich link preview library: fetches the page in the background (AsyncTask's pool), reads
// its og: meta tags (or the title tag and description meta tag) and icon link with simple
// regexes, and calls the listener on the main thread.
package io.github.ponnamkarthik.richlinkpreview;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichPreview {

    private static final int MAX_BYTES = 512 * 1024;
    private static final Pattern TAG = Pattern.compile("<(meta|link)\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);

    private final ResponseListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RichPreview(ResponseListener listener) {
        this.listener = listener;
    }

    public void getPreview(final String url) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final MetaData data = read(url);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onData(data);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        });
    }

    private static MetaData read(String address) throws IOException {
        if (!address.startsWith("http")) {
            address = "http://" + address;
        }
        URL url = new URL(address);
        HttpURLConnection connection = null;
        // Redirects are followed by hand, as HttpURLConnection does not follow http -> https.
        for (int hop = 0; hop < 5; hop++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 != 3 || location == null) {
                if (code >= 400) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + url);
                }
                break;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
        String html = body(connection);
        connection.disconnect();

        Map<String, String> meta = new HashMap<>();
        String icon = "";
        Matcher tag = TAG.matcher(html);
        // Tags are found anywhere in the text, including inside scripts and comments, which the
        // library's HTML parser would not read as tags.
        while (tag.find()) {
            Map<String, String> attrs = new HashMap<>();
            Matcher attr = ATTR.matcher(tag.group());
            while (attr.find()) {
                String value = attr.group(3) != null ? attr.group(3) : attr.group(4) != null ? attr.group(4) : attr.group(5);
                attrs.put(attr.group(1).toLowerCase(Locale.ROOT), value);
            }
            if (tag.group(1).equalsIgnoreCase("link")) {
                String rel = attrs.get("rel");
                if (icon.isEmpty() && rel != null && rel.toLowerCase(Locale.ROOT).contains("icon") && attrs.get("href") != null) {
                    icon = attrs.get("href");
                }
                continue;
            }
            String key = attrs.containsKey("property") ? attrs.get("property") : attrs.get("name");
            if (key != null && attrs.get("content") != null && !meta.containsKey(key.toLowerCase(Locale.ROOT))) {
                meta.put(key.toLowerCase(Locale.ROOT), unescape(attrs.get("content")));
            }
        }

        MetaData data = new MetaData();
        data.url = url.toString();
        data.title = first(meta.get("og:title"), title(html));
        data.description = first(meta.get("og:description"), meta.get("description"));
        data.imageurl = resolve(url, first(meta.get("og:image"), meta.get("twitter:image")));
        data.sitename = first(meta.get("og:site_name"), url.getHost());
        data.mediatype = first(meta.get("og:type"), "");
        data.favicon = resolve(url, icon);
        return data;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while (out.size() < MAX_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The charset comes only from the Content-Type header and otherwise defaults to UTF-8; the
        // library's HTML parser also reads a charset meta tag in the page.
        String charset = "UTF-8";
        String type = connection.getContentType();
        if (type != null) {
            Matcher m = CHARSET.matcher(type);
            if (m.find()) {
                charset = m.group(1);
            }
        }
        return out.toString(charset);
    }

    private static String title(String html) {
        Matcher m = TITLE.matcher(html);
        return m.find() ? unescape(m.group(1).trim()) : "";
    }

    private static String first(String value, String fallback) {
        return value != null && !value.trim().isEmpty() ? value.trim() : fallback == null ? "" : fallback;
    }

    private static String resolve(URL base, String link) {
        if (link.isEmpty()) {
            return "";
        }
        try {
            return new URL(base, link).toString();
        } catch (IOException e) {
            return link;
        }
    }

    /**
     * Only these six entities are turned back into characters, and other named or numeric entities
     * stay as written, where the library's HTML parser decodes them all.
     */
    private static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&#039;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
