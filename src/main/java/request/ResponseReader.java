/*
 * Turns an open connection into a Response by reading its status, headers and whichever stream
 * carries the reply text.
 */
package request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

class ResponseReader {

    static Response readResponse(HttpURLConnection urlConnection) throws IOException {
        URL url = urlConnection.getURL();
        String method = urlConnection.getRequestMethod();
        int statusCode = urlConnection.getResponseCode();
        // getErrorStream is non-null only when the server sent an error body. That text goes into
        // error and body stays null. Otherwise the normal input stream becomes the body.
        InputStream is = urlConnection.getErrorStream();
        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        if (is != null) {
            return new Response(url, method, statusCode, headers, null, readStream(is));
        } else {
            is = urlConnection.getInputStream();
            return new Response(url, method, statusCode, headers, readStream(is), null);
        }
    }

    private static String readStream(InputStream input) throws IOException {
        StringBuilder response = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(input))) {
            String linebreak = System.getProperty("line.separator");
            // Lines are rejoined with the platform separator and the final line break is dropped,
            // so "a\r\nb\n" becomes "a", the separator, then "b". An empty stream gives "".
            String inputLine = in.readLine();
            if (inputLine == null) {
                return "";
            }
            response.append(inputLine);
            String line;
            while ((line = in.readLine()) != null) {
                response.append(linebreak);
                response.append(line);
            }
        }
        return response.toString();
    }

}
