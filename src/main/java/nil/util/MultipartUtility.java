/*
 * Builds a multipart/form-data POST by writing each part straight into the open connection's
 * output stream, then reads the reply. The constructor opens the connection and its stream,
 * addFormField and addFilePart append parts in call order, and finish must come last: it writes
 * the closing boundary, closes the writer and reads the response. One instance serves one request.
 * Text goes through the PrintWriter and file bytes go to the raw stream beneath it, so the writer
 * is flushed before raw bytes are written.
 */
package nil.util;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data POST over HttpURLConnection, sending the session as the PHPSESSID cookie.
 */
public class MultipartUtility {
   private static final String LINE_FEED = "\r\n";
   /**
    * The time-based boundary separates the parts; it must not appear inside any part's content.
    */
   private final String boundary = "===" + System.currentTimeMillis() + "===";
   private final Context context;
   private final String charset;
   private final HttpURLConnection connection;
   private final OutputStream outputStream;
   private final PrintWriter writer;

   /**
    * Opens the connection; an empty or null sessionId sends no cookie.
    */
   public MultipartUtility(Context context, String requestURL, String sessionId, String charset) throws IOException {
      this.context = context;
      this.charset = charset;
      connection = (HttpURLConnection) new URL(requestURL).openConnection();
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      // A null or empty session id skips the Cookie header, so the request goes out without a
      // session.
      if (sessionId != null && sessionId.length() > 0)
         connection.setRequestProperty("Cookie", "PHPSESSID=" + sessionId);
      // getOutputStream connects, and request headers can no longer be set after this line.
      outputStream = connection.getOutputStream();
      // Autoflush only fires on println, printf and format, not append, so each method flushes on
      // its own.
      writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
   }

   public void addFormField(String name, String value) {
      writer.append("--").append(boundary).append(LINE_FEED);
      writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
      writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
      writer.append(LINE_FEED);
      writer.append(value).append(LINE_FEED);
      writer.flush();
   }

   /**
    * Reads the content through the content resolver; the file name is the uri's last path segment.
    */
   public void addFilePart(String fieldName, Uri uri) throws IOException {
      // A content uri's last segment need not look like a file name; with no known extension the
      // guessed type is null and application/octet-stream is sent.
      String fileName = uri.getLastPathSegment();
      String contentType = URLConnection.guessContentTypeFromName(fileName);
      writer.append("--").append(boundary).append(LINE_FEED);
      writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
            .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
      writer.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append(LINE_FEED);
      writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
      writer.append(LINE_FEED);
      // The headers must reach the raw stream before the file bytes do.
      writer.flush();

      InputStream inputStream = context.getContentResolver().openInputStream(uri);
      byte[] buffer = new byte[4096];
      int bytesRead;
      while ((bytesRead = inputStream.read(buffer)) != -1) {
         outputStream.write(buffer, 0, bytesRead);
      }
      outputStream.flush();
      inputStream.close();

      // CRLF ends the file content before the next boundary.
      writer.append(LINE_FEED);
      writer.flush();
   }

   /**
    * Sends the request and returns the response body lines; a non-2xx answer throws IOException.
    */
   public List<String> finish() throws IOException {
      List<String> response = new ArrayList<String>();
      writer.append("--").append(boundary).append("--").append(LINE_FEED);
      writer.close();

      int status = connection.getResponseCode();
      // Integer division: any status from 200 to 299 gives 2; a 404 gives 4 and throws.
      if (status / 100 != 2) {
         connection.disconnect();
         throw new IOException("Server returned status: " + status);
      }
      // Decodes the body in the given charset; each line becomes one list entry without its line
      // break.
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
      String line;
      while ((line = reader.readLine()) != null) {
         response.add(line);
      }
      reader.close();
      connection.disconnect();
      return response;
   }
}
