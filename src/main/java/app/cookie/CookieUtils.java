package app.cookie;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CookieUtils {

    // cookie domain variants generation
    // the domain itself and each parent domain, each also with a leading dot
    public static List<String> listDomainVariants(String name) {
        // ensures added items keep insertion order
        Set<String> names = new LinkedHashSet<>();

        if (name == null || name.trim().isEmpty()) {
            return new ArrayList<>(names);
        }

        // raw
        names.add(name);


        // leading dot
        // e.g. ".google.com"
        names.add("." + name);


        // strip subdomains progressively
        // remove leftmost label each time
        // a.b.c.d.com -> b.c.d.com -> .b.c.d.com
        String[] parts = name.split("\\.");

        if (parts.length > 2) {
            // computes the start index
            int start = 1;

            while (start < parts.length - 1) {
                StringBuilder sb = new StringBuilder();

                for (int i = start; i < parts.length; i++) {
                    if (i > start) {
                        sb.append(".");
                    }
                    sb.append(parts[i]);
                }

                String parent = sb.toString();

                names.add(parent);
                names.add("." + parent);

                start++;
            }
        }


        // return as list
        return new ArrayList<>(names);
    }


    // cookie path variants generation
    // e.g. /user/json -> ["/", "/user", "/user/json"]
    // always starts with root
    // supports single-level, nested paths, trailing slash
    public static List<String> listPathVariants(String path) {
        // ensures added items keep insertion order
        Set<String> paths = new LinkedHashSet<>();

        // root is always included
        paths.add("/");

        if (path == null || path.trim().isEmpty()) {
            return new ArrayList<>(paths);
        }

        if (path.equals("/")) {
            return new ArrayList<>(paths);
        }

        // possible paths generation
        String[] parts = path.split("/");

        // start from index 1 because index 0 is empty (before leading '/')
        // e.g. "/user/json" -> ["", "user", "json"]
        //  start ----^
        StringBuilder current = new StringBuilder();

        for (int i = 1; i < parts.length; i++) {
            // skips the empty string between consecutive slashes
            // e.g. "/foo//bar" -> ["", "foo", "", "bar"]
            if (parts[i].isEmpty()) {
                continue;
            }

            current.append("/").append(parts[i]);

            paths.add(current.toString());
        }

        return new ArrayList<>(paths);
    }


    // cookie expiration
    // expires a cookie by setting Max-Age=0 and a past Expires date
    public static String expireCookieHeader(String name, String domain, String path) {
        StringBuilder sb = new StringBuilder()
                .append(name)
                .append("=; ")
                .append("Max-Age=0; ")
                .append("Expires=Thu, 01 Jan 1970 00:00:00 GMT; ")
                .append("Path=").append(path).append("; ");

        if (domain != null) {
            sb.append("Domain=").append(domain).append("; ");
        }

        return sb.toString().trim();
    }



    // parses "name=value" pairs separated by ';', skipping pairs without a name or a value
    public static List<Map<String, String>> parseCookiePairs(String cookieHeader) {
        List<Map<String, String>> cookies = new ArrayList<>();
        if (cookieHeader == null || cookieHeader.trim().isEmpty()) {
            return cookies;
        }

        String[] pairs = cookieHeader.split(";");
        for (String pair : pairs) {
            String trimmed = pair.trim();
            int idx = trimmed.indexOf("=");
            if (idx <= 0 || idx == trimmed.length() - 1) {
                continue;
            }
            String name = trimmed.substring(0, idx).trim();
            String value = trimmed.substring(idx + 1).trim();

            Map<String, String> cookie = new HashMap<>();
            cookie.put("name", name);
            cookie.put("value", value);
            cookies.add(cookie);
        }

        return cookies;
    }


    // derive domain and path from url
    public static Map<String, String> extractDomainAndPath(String urlString) {
        Map<String, String> urlParts = new HashMap<>();

        String host = "";
        String path = "/";

        try {
            URI uri = new URI(urlString);

            host = uri.getHost();
            path = uri.getPath();
        } catch (Exception ignored) {}

        // ensure non-null values
        if (host == null) {
            host = "";
        }
        if (path == null || path.isEmpty()) {
            path = "/";
        }

        urlParts.put("domain", host);
        urlParts.put("path", path);

        return urlParts;
    }
}
