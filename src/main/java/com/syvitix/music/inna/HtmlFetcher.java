/*
 * Turns a stream URL into its server's status page URL and downloads at most about 64 KiB of it,
 * with a browser User-Agent and timeouts. It decodes the page in the charset from the Content-Type
 * and parses the comma-separated fields into TrackMetadata. Every failure leaves fetch as a
 * FetchException whose code names the stage: a bad URL, a network or HTTP problem, or a body not
 * in the status format. The patterns are compiled once and shared, and parse, unescape and
 * charsetOf work only on the strings they are given.
 */
package com.syvitix.music.inna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches and reads a stream's SHOUTcast v1 status page, http://host:port/7.html, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class HtmlFetcher {
    /** The server could not be reached or answered with an HTTP error. */
    public static final int ERROR_IO = -1;
    /** The page does not have the status format. */
    public static final int ERROR_PARSE = -2;
    /** The stream URL has no usable HTTP host. */
    public static final int ERROR_URL = -3;

    // Status servers answer 7.html only to browser-like agents.
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    /**
     * Used for both connecting and reading, so a connect or a single read that waits longer than
     * ten seconds fails fetch as ERROR_IO.
     */
    static final int TIMEOUT_MS = 10000;
    /**
     * Longer pages are cut, which can drop the end of the song title. The cap is checked between
     * reads, so up to one 4096-byte buffer more can be kept, at most 64 KiB plus 4095 bytes.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;
    /**
     * Group 1 is the text after the opening body tag up to the first closing tag, or up to the end
     * of the text when there is none. The reluctant match stops at the first closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Takes the charset value with or without an opening quote and stops at a quote, semicolon or
     * whitespace; for example text/html; charset="ISO-8859-1" gives ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Only decimal and hex numeric references and these five named entities are matched; any other
     * entity, such as &nbsp;, stays as written.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);");

    public interface Listener {
        void onFetched(TrackMetadata metadata);

        /**
         * @param url  the stream URL whose page could not be fetched
         * @param exceptionCode ERROR_IO, ERROR_PARSE or ERROR_URL
         */
        void onError(String url, int exceptionCode);
    }

    /**
     * A failed fetch; code is one of the ERROR_ constants.
     */
    public static class FetchException extends Exception {
        public final int code;

        FetchException(int code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }

    /**
     * The status page of the stream's server: same scheme, host and port, path /7.html.
     */
    static URL statusPageUrl(String streamUrl) throws MalformedURLException {
        if (streamUrl == null) {
            throw new MalformedURLException("No URL");
        }
        // Surrounding whitespace is trimmed before parsing. The path, query and user info of the
        // stream URL are dropped below.
        URL url = new URL(streamUrl.trim());
        String protocol = url.getProtocol();
        if (!("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                || url.getHost() == null || url.getHost().isEmpty()) {
            throw new MalformedURLException("Not an HTTP URL: " + streamUrl);
        }
        // A port of -1 (none in the URL) keeps the scheme's default port. An explicit port such as
        // 8000 is carried over unchanged.
        return new URL(protocol, url.getHost(), url.getPort(), "/7.html");
    }

    /**
     * Fetches and parses the status page of the stream at streamUrl. Blocks; run it off the main
     * thread.
     */
    public static TrackMetadata fetch(String streamUrl) throws FetchException {
        URL pageUrl;
        try {
            pageUrl = statusPageUrl(streamUrl);
        } catch (MalformedURLException e) {
            throw new FetchException(ERROR_URL, e.getMessage(), e);
        }
        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request; any final status other than 200 becomes an
            // IOException and so ERROR_IO.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + pageUrl);
            }
            InputStream in = connection.getInputStream();
            try {
                // Decoding happens after the whole read, so a multi-byte character cut at the size
                // cap comes out as a replacement character rather than an error.
                page = new String(readAtMost(in, MAX_PAGE_BYTES), charsetOf(connection.getContentType()));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so an unexpected failure inside the connection code
            // still reaches the caller as ERROR_IO and not as an unchecked exception.
            throw new FetchException(ERROR_IO, e.toString(), e);
        } finally {
            // Runs on every path, after the inner finally has closed the stream.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Parsing runs after the connection is released, so a page in the wrong format fails as
        // ERROR_PARSE without holding the connection.
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            throw new FetchException(ERROR_PARSE, "Not a status page: " + pageUrl, null);
        }
        return metadata;
    }

    /**
     * Reads the seven comma-separated fields inside the page's body (the whole text when it has
     * no body tag). The song title, last, may itself contain commas.
     *
     * @return the metadata, or null when the page does not have that format
     */
    static TrackMetadata parse(String page) {
        if (page == null) {
            return null;
        }
        // Example: for a body of 12,1,40,100,30,128,Artist - Song, Live the values are current 12,
        // status 1, peak 40, max 100, unique 30, bitrate 128, and the title keeps its comma. The
        // arguments go in the order status, current, unique, peak, max, bitrate, title.
        Matcher body = BODY.matcher(page);
        String text = body.find() ? body.group(1) : page;
        // Limit 7 keeps every comma after the sixth inside the last field; fewer than seven fields
        // means the text is not a status line.
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // Each field is trimmed, so " 12 " reads as 12; an empty or non-integer field
                // rejects the whole page.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(values[1], values[0], values[4], values[2], values[3], values[5],
                unescape(fields[6].trim()));
    }

    /**
     * Decodes in a single pass, so &amp;lt; becomes &lt; and is not decoded a second time.
     */
    private static String unescape(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String replacement = m.group();
            if (name.startsWith("#")) {
                try {
                    // &#65; and &#x41; both give A. A number too large for an int throws
                    // NumberFormatException, which is an IllegalArgumentException, so it is kept
                    // as written as well.
                    boolean hex = name.startsWith("#x") || name.startsWith("#X");
                    replacement = new String(Character.toChars(
                            Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10)));
                } catch (IllegalArgumentException e) {
                    // Not a valid code point: kept as written
                }
            } else {
                // The last branch covers apos, the only name left that ENTITY can match.
                replacement = "amp".equals(name) ? "&" : "lt".equals(name) ? "<" : "gt".equals(name) ? ">"
                        : "quot".equals(name) ? "\"" : "'";
            }
            // quoteReplacement makes a dollar sign or backslash in the decoded text literal
            // instead of a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Falls back to UTF-8 when there is no Content-Type, no charset in it, or a name that
     * Charset.forName rejects as illegal or unsupported.
     */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            Matcher m = CHARSET.matcher(contentType);
            if (m.find()) {
                try {
                    return Charset.forName(m.group(1));
                } catch (RuntimeException e) {
                    // Unknown charset: fall back
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    private static byte[] readAtMost(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The size test comes first, so no further read happens once the cap is reached; -1 ends
        // the loop at the end of the stream.
        while (out.size() < limit && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
