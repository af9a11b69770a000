package br.com.belvizo.babidiboo.support.download;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for downloading HLS playlists and their media segment binaries on a
 * background thread.
 */
public class HlsDownloader {
    private static String EXT_X_KEY_TAG = "#EXT-X-KEY";

    private URL playlistUrl;
    private List<String> segmentUrls;
    private HlsCrypto crypto;
    private DownloadListener listener;
    private boolean failed;

    public interface DownloadListener {
        void onStart(String playlist);
        void onProgress(int percentage);
        void onComplete();
        void onError();
    }

    public HlsDownloader(String playlistUrl, DownloadListener listener) throws MalformedURLException {
        this.playlistUrl = new URL(playlistUrl);
        segmentUrls = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Every segment is appended to the file at outputPath, which a new download starts empty.
     */
    public void download(String outputPath) {
        new File(outputPath).delete();
        startPlaylistParse(outputPath, null);
    }

    /**
     * inlineKey reaches HlsCrypto as its hex key.
     */
    public void startPlaylistParse(String outputPath, String inlineKey) {
        new PlaylistParseTask().execute(outputPath, inlineKey);
    }

    /**
     * Keeps everything up to and including the last '/'. Example: ".../output/abc/master.m3u8"
     * gives ".../output/abc/".
     */
    private String getBaseUrl(URL url) {
        String urlString = url.toString();
        int lastSlash = urlString.lastIndexOf('/');
        return urlString.substring(0, lastSlash + 1);
    }

    private class PlaylistParseTask extends AsyncTask<String, Void, Boolean> {
        /**
         * These fields belong to one task. Each nested playlist gets a fresh task, so variant
         * state never carries over.
         */
        boolean hasVariants = false;
        int bestVariantIndex = 0;
        long maxBandwidth = 0;
        private String outputPath;
        private String inlineKey;

        @Override
        protected Boolean doInBackground(String... urls) {
            outputPath = urls[0];
            inlineKey = urls[1];

            try {
                URLConnection urlConnection = playlistUrl.openConnection();
                String userPassword = "CDN_USERNAME:CDN_PASSWORD";
                String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
                urlConnection .setRequestProperty("Authorization", "Basic " + encoding);
                BufferedReader playlistReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                int i = 0;
                while ((line = playlistReader.readLine()) != null) {
                    // Every line, tags included, is kept: bestVariantIndex indexes this list, and
                    // downloadSegments filters the lines later.
                    segmentUrls.add(line);
                    if (line.contains("BANDWIDTH")) {
                        hasVariants = true;
                    }

                    if (hasVariants) {
                        // Only a stream tag has its URI on the next line; an I-frame stream tag
                        // carries its URI inside and is never chosen.
                        if (line.startsWith("#EXT-X-STREAM-INF")) {
                            try {
                                // +10 skips "BANDWIDTH=". The last occurrence in the line is used,
                                // and its value runs to the next comma or the end of the line.
                                // Example:
                                // "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=640x360" yields
                                // 1280000.
                                int bandwidthKeyIndex = line.lastIndexOf("BANDWIDTH=") + 10;
                                int nextCommaIndex = line.indexOf(",", bandwidthKeyIndex);
                                if (nextCommaIndex < 0 || nextCommaIndex < bandwidthKeyIndex) {
                                    nextCommaIndex = line.length();
                                }
                                long bandwidth = Long.parseLong(
                                        line.substring(bandwidthKeyIndex, nextCommaIndex));
                                maxBandwidth = Math.max(bandwidth, maxBandwidth);
                                // Ties go to the later variant. i + 1 is the line directly after the
                                // stream tag, where the variant's URI sits.
                                if (bandwidth == maxBandwidth) {
                                    bestVariantIndex = i + 1;
                                }
                            } catch (NumberFormatException ignore) {}
                        }
                    }
                    i++;
                }

                playlistReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return hasVariants;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) { // the playlist could not be read
                listener.onError();
            } else if (hasVariants) { // only follow nested playlists for the best variant
                URL bestVariantUrl = resolveUrl(segmentUrls.get(bestVariantIndex));
                if (bestVariantUrl != null) {
                    // nested playlist because the index points to another set of URLs
                    playlistUrl = bestVariantUrl;
                    segmentUrls.clear();
                    new PlaylistParseTask().execute(outputPath, inlineKey);
                } else {
                    // the variant URL could not be resolved, download from the current playlist
                    try {
                        downloadSegments(outputPath, inlineKey);
                    } catch (IOException e) {
                        listener.onError();
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    downloadSegments(outputPath, inlineKey);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onError();
                }
            }
        }
    }

    /**
     * Called from onPostExecute, so it runs on the main thread. Each key line and each segment runs
     * in playlist order on AsyncTask's serial executor, so a key is fetched and its cipher set up
     * after the segments before it and before those after it.
     */
    private void downloadSegments(String outputPath, String inlineKey) throws MalformedURLException {
        listener.onStart(playlistUrl.toString());
        // A fresh HlsCrypto for each media playlist; inlineKey becomes its key.
        crypto = new HlsCrypto(getBaseUrl(playlistUrl), inlineKey);
        URL segmentUrl;
        String baseUrl = getBaseUrl(playlistUrl);
        for (int i = 0; i < segmentUrls.size(); i++) {
            String line = segmentUrls.get(i).trim();
            if (line.startsWith(EXT_X_KEY_TAG)) {
                final String keyLine = line;
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            crypto.parseKeyLine(keyLine);
                        } catch (HlsCrypto.CryptoException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                });
            } else if (line.length() > 0 && !line.startsWith("#")) {
                if (!line.startsWith("http")) {
                    segmentUrl = new URL(baseUrl + line);
                } else {
                    segmentUrl = new URL(line);
                }
                // i and size count all playlist lines, tags included, so progress is a share of
                // lines. Example: with 10 lines, the segment on line 5 reports 50%.
                downloadSegment(segmentUrl, outputPath, i, segmentUrls.size());
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void downloadSegment(final URL url, final String outputPath, final int i, int size) {
        final byte[] buffer = new byte[512];
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // After a failed segment or key, the rest is not fetched.
                if (failed) {
                    return null;
                }
                try {

                    URLConnection aUrlConnection = url.openConnection();
                    String userPassword = "CDN_USERNAME:CDN_PASSWORD";
                    String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
                    aUrlConnection.setRequestProperty("Authorization", "Basic " + encoding);
                    InputStream inputStream;
                    if (crypto.hasKey()) {
                        inputStream = crypto.decryptStream(aUrlConnection.getInputStream());
                    } else {
                        inputStream = aUrlConnection.getInputStream();
                    }

                    FileOutputStream fileOutputStream;

                    if (outputPath != null) {
                        File file = new File(outputPath);
                        // Appends when the file already exists, so segments are joined into one
                        // file in the order their tasks write.
                        fileOutputStream = new FileOutputStream(outputPath, file.exists());
                    } else {
                        // Without a path, the segment's own file name is used as a relative path.
                        String file = url.getPath();
                        int startName = file.lastIndexOf('/');
                        String outputName = file.substring(startName + 1);
                        fileOutputStream = new  FileOutputStream(outputName, false);
                    }

                    int read = 0;
                    while ((read = inputStream.read(buffer)) >= 0) {
                        fileOutputStream.write(buffer, 0, read);
                    }

                    // Reported only after the whole segment has been written.
                    publishProgress(i * 100 / size);

                    inputStream.close();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                listener.onProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Completion is tied to line index size - 2, so the last segment URI must sit on
                // the second-to-last line, as it does before a closing #EXT-X-ENDLIST. Otherwise
                // neither onComplete nor onError is called. After a failure the output file,
                // which misses segments, is deleted.
                if (i == segmentUrls.size() - 2) {
                    if (failed) {
                        new File(outputPath).delete();
                        listener.onError();
                    } else {
                        listener.onComplete();
                    }
                }
            }
        }.execute();
    }

    /**
     * Relative URLs are resolved against the directory of the current playlistUrl. Returns null
     * for a malformed URL.
     */
    private URL resolveUrl(String urlString) {
        if (!urlString.startsWith("http")) {
            try {
                return new URL(getBaseUrl(playlistUrl) + urlString);
            } catch (MalformedURLException ignore) {
                ignore.printStackTrace();
            }
        } else {
            try {
                return new URL(urlString);
            } catch (MalformedURLException ignore) {
                ignore.printStackTrace();
            }
        }
        return null;
    }
}
