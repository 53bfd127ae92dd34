/*
 * Sends a form-encoded POST whose body the caller has already built, and returns the response body
 * as UTF-8 text. The request body is written and closed before the response is read. An error
 * status surfaces as an IOException from getInputStream.
 */
package cl.velvotec.upd;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class GXPostSender {

    public String sendPost(String url, String params) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setDoOutput(true);
        try (OutputStream os = con.getOutputStream()) {
            os.write(params.getBytes("UTF-8"));
        }
        // getInputStream lanza IOException si el servidor responde con un estado de error
        try (InputStream is = con.getInputStream()) {
            return IOUtils.toString(is, "UTF-8");
        }
    }

}
