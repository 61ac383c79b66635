/*
 * Serves passage HTML from a per-passage file cache in the app's files directory, fetching it from
 * the passage service on a miss. getPassage tries readCache first. Otherwise it sends a GET to the
 * address from AppState.getHtmlUrl, requires status 200, reads the body as UTF-8 text and stores
 * it through writeCache before returning it. pruneCache removes cache files for passages not in a
 * keep list; it and getPassage both derive file names through cacheFile.
 */
package app.ui;

import android.net.http.AndroidHttpClient;

import app.model.AppState;

import huss.john.djbible.DJApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PassageCache {
    /**
     * One client is reused for every request made through this cache.
     */
    private final DefaultHttpClient httpClient = new DefaultHttpClient();

    /**
     * Failures are only printed, and a partial file is deleted, so the passage ends up uncached and
     * the next read fetches it again.
     */
    private void writeCache(String passage, String text) {
        Writer fw = null;
        try {
            fw = new FileWriter(cacheFile(passage));
            fw.append(text);
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
            cacheFile(passage).delete();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for a missing file or any read error, so getPassage falls back to the network.
     */
    private String readCache(String passage) {
        BufferedReader reader = null;
        try {
            File toRead = cacheFile(passage);
            if (!toRead.exists()) {
                return null;
            }
            reader = new BufferedReader(new FileReader(toRead));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with "\n", matching what readStream
                // produces for fresh downloads.
                builder.append(line).append("\n");
            }
            return builder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private File cacheFile(String passage) {
        // The passage text becomes the file name as is, e.g. "John 3" maps to "John 3.cache.html"
        // in the files directory.
        String filename = DJApplication.getInstance().getFilesDir() + "/" + passage + ".cache.html";
        return new File(filename);
    }

    public String getPassage(String passage) throws IOException {

        // A cache hit skips the network entirely; cached text is never refreshed here.
        String cached = readCache(passage);
        if (cached != null) {
            return cached;
        }

        String url = AppState.getHtmlUrl(passage);
        HttpGet get = new HttpGet(url);
        get.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.70 Safari/537.36");
        HttpResponse response = httpClient.execute(get);
        // Any status other than 200 fails the call with IOException, and nothing is cached.
        if (response.getStatusLine().getStatusCode() != 200) {
            // Releases the connection before throwing.
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
            throw new IOException("Failed to load passage " + passage + ": " + response.getStatusLine().getStatusCode());
        }
        // Decompresses the body when the response says it is gzip-encoded.
        InputStream stream = AndroidHttpClient.getUngzippedContent(response.getEntity());
        String messageBody = readStream(stream);
        // A failed cache write is handled inside writeCache, so the downloaded text is still
        // returned.
        writeCache(passage, messageBody);
        return messageBody;
    }

    String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    // Deletes every cached passage file that is not in the given list.
    public void pruneCache(List<String> passages) {
        final Set<String> keep = new HashSet<String>();
        for (final String s : passages) {
            // Names go through cacheFile so kept entries match on-disk file names exactly.
            keep.add(cacheFile(s).getName());
        }

        String[] del = DJApplication.getInstance().getFilesDir().list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                // Files without the cache suffix are never selected, so other app files stay.
                if (!filename.endsWith(".cache.html")) {
                    return false;
                }
                return !keep.contains(filename);
            }
        });

        for (String d : del) {
            File toDelete = new File(DJApplication.getInstance().getFilesDir(), d);
            // A file that cannot be deleted is reported, and the rest are still processed.
            if (!toDelete.delete()) {
                System.err.println("Failed to delete: " + toDelete);
            }
        }
    }

}
