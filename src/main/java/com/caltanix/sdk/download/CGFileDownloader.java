/*
 * Downloads one URL over HTTP into a partial file, resumes with a Range request when earlier bytes
 * are on disk, and renames the partial file onto the destination once the body has been written.
 * The public start, pause, resume and cancel methods move a volatile state field and set two
 * flags. Each accepted start or resume submits one worker to a shared thread pool, which runs
 * download; any exception goes to handleFailure, which reads the flags to settle on paused,
 * cancelled or failed. Pause and cancel also cancel the in-flight OkHttp call, so a blocked
 * request or read ends with an exception. Progress goes to the listener in whole-percent steps,
 * and runtime exceptions thrown by the listener are swallowed.
 */
package com.caltanix.sdk.download;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class CGFileDownloader implements Proguard {
    private static final String LOG_TAG = "CGFileDownloader";

    /**
     * Each copy loop reads the body in 32 KiB chunks.
     */
    private static final int BUFFER_SIZE = 32 * 1024;
    /**
     * Progress is reported only when the permille value crosses a multiple of ten, so the copy
     * loop sends at most one hundred progress callbacks per run.
     */
    private static final int PROGRESS_STEP_PERMILLE = 10;
    /**
     * Matches "bytes start-end/total", where total may be "*"; for example "bytes 500-999/1000"
     * yields the groups 500, 999 and 1000.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile(
            "bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern UNSATISFIED_RANGE = Pattern.compile(
            "bytes\\s+\\*/(\\d+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * A single client is shared by every downloader instance.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(1);
    /**
     * The cached pool has no thread limit. Threads are named from a shared counter, for example
     * cg-file-download-1.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "cg-file-download-" + THREAD_NUMBER.getAndIncrement());
        }
    });

    private final String url;
    private final File partFile;
    private final File destinationFile;
    private final CGFileDownloadListener listener;
    /**
     * Set by pause. It is cleared by start and resume, and by handleFailure once the pause has
     * been recorded.
     */
    private final AtomicBoolean pauseRequested = new AtomicBoolean();
    private final AtomicBoolean cancelRequested = new AtomicBoolean();

    /**
     * Total size taken from the last accepted response. It is 0 before any response arrives and
     * when the server gives no length.
     */
    private volatile long totalBytes;
    /**
     * Holds the running call so that pause and cancel on another thread can abort it. It is null
     * between requests.
     */
    private volatile Call call;
    private volatile CGFileDownloadState state = CGFileDownloadState.IDLE;

    public CGFileDownloader(String url, File partFile, File destinationFile, CGFileDownloadListener listener) {
        this.url = url;
        this.partFile = partFile;
        this.destinationFile = destinationFile;
        this.listener = listener;
    }

    /**
     * The check and the move out of IDLE happen under the lock, so two concurrent starts submit
     * only one worker. The flags are reset before submission so stale values cannot abort the new
     * worker at once.
     */
    public void start() {
        synchronized (this) {
            if (state != CGFileDownloadState.IDLE) {
                logDebug("start ignored, state=" + state);
                return;
            }
            state = CGFileDownloadState.DOWNLOADING;
            pauseRequested.set(false);
            cancelRequested.set(false);
        }
        logDebug("start accepted, existingBytes=" + existingPartLength());
        submitDownload();
    }

    /**
     * Sets the flag before cancelling the call. The worker then sees the flag either in its read
     * loop or when the aborted call throws, and handleFailure turns that into PAUSED.
     */
    public void pause() {
        if (state != CGFileDownloadState.DOWNLOADING) {
            logDebug("pause ignored, state=" + state);
            return;
        }
        logDebug("pause requested, downloadedBytes=" + existingPartLength());
        pauseRequested.set(true);
        cancelCall();
    }

    /**
     * Works like start, but only from PAUSED. The partial file is left as it is, so download sends
     * a Range starting at its current length.
     */
    public void resume() {
        synchronized (this) {
            if (state != CGFileDownloadState.PAUSED) {
                logDebug("resume ignored, state=" + state);
                return;
            }
            state = CGFileDownloadState.DOWNLOADING;
            pauseRequested.set(false);
            cancelRequested.set(false);
        }
        logDebug("resume accepted, existingBytes=" + existingPartLength());
        submitDownload();
    }

    /**
     * Only DOWNLOADING and PAUSED get past this check. For a running download, the worker's
     * failure path does the state change, the file deletion and the notification.
     */
    public void cancel() {
        CGFileDownloadState current = state;
        if (current == CGFileDownloadState.COMPLETED
                || current == CGFileDownloadState.FAILED
                || current == CGFileDownloadState.CANCELLED
                || current == CGFileDownloadState.IDLE) {
            logDebug("cancel ignored, state=" + current);
            return;
        }
        logDebug("cancel requested, state=" + current);
        cancelRequested.set(true);
        cancelCall();
        // A paused download has no running worker to observe the cancel flag.
        synchronized (this) {
            if (state == CGFileDownloadState.PAUSED) {
                state = CGFileDownloadState.CANCELLED;
                deleteFiles();
                notifyCancelled();
            }
        }
    }

    public boolean isRunning() {
        return state == CGFileDownloadState.DOWNLOADING;
    }

    public boolean isPaused() {
        return state == CGFileDownloadState.PAUSED;
    }

    public CGFileDownloadState getState() {
        return state;
    }

    /**
     * Rounds down to a whole step; for example 456 permille is reported as 450.
     */
    public CGFileDownloadProgress getProgress() {
        long downloadedBytes = partFile.isFile() ? partFile.length() : 0L;
        int progress = progressPermille(downloadedBytes, totalBytes);
        return new CGFileDownloadProgress(
                progressStep(progress) * PROGRESS_STEP_PERMILLE,
                downloadedBytes,
                totalBytes);
    }

    private void submitDownload() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                runDownload();
            }
        });
    }

    /**
     * Every exception, including those from a cancelled call, goes to handleFailure, which picks
     * the outcome from the flags.
     */
    private void runDownload() {
        try {
            download();
        } catch (Exception e) {
            handleFailure(e);
        }
    }

    private void download() throws Exception {
        // A pause or cancel that arrives between submission and this run ends the attempt before
        // any request is sent.
        if (cancelRequested.get() || pauseRequested.get()) {
            throw new IOException("download interrupted");
        }

        ensureParentDirectory(partFile);
        ensureParentDirectory(destinationFile);

        // The length of the partial file is the resume offset; for example 4096 bytes on disk
        // sends "Range: bytes=4096-".
        long existingBytes = partFile.isFile() ? partFile.length() : 0L;
        Request.Builder requestBuilder = new Request.Builder().url(url);
        logDebug("request start, target=" + url
                + ", existingBytes=" + existingBytes
                + ", range=" + (existingBytes > 0));
        if (existingBytes > 0) {
            requestBuilder.header("Range", "bytes=" + existingBytes + "-");
        }

        // The call is stored before execute so that cancelCall can abort the blocking request.
        call = HTTP_CLIENT.newCall(requestBuilder.build());
        Response response = call.execute();
        try {
            ResponseBody body = response.body();
            logDebug("response received, code=" + response.code()
                    + ", contentLength=" + (body == null ? -1L : body.contentLength())
                    + ", contentRange=" + response.header("Content-Range"));
            // 416 with a total equal to the local size means the partial file is already complete.
            if (response.code() == 416
                    && existingBytes > 0
                    && parseUnsatisfiedRangeTotal(response.header("Content-Range")) == existingBytes) {
                logDebug("range already complete, finalize existing partial file");
                finishDownload();
                return;
            }
            // Any other non-2xx code fails with that code, and this includes a 416 whose total
            // does not match the local size.
            if (!response.isSuccessful()) {
                throw new DownloadException(
                        CGFileDownloadError.Code.HTTP,
                        "HTTP " + response.code(),
                        response.code());
            }
            if (body == null) {
                throw new DownloadException(CGFileDownloadError.Code.RESPONSE, "empty response body", 0);
            }

            // Returns null when the header is absent or malformed, has a "*" total, or has
            // inconsistent numbers.
            ContentRange contentRange = parseContentRange(response.header("Content-Range"));
            // Only a 206 reply to a ranged request counts as a continuation. A 200 carries the
            // whole file, so the partial file is deleted and written again from offset zero.
            boolean append = existingBytes > 0 && response.code() == 206;
            if (append && contentRange == null) {
                throw new DownloadException(
                        CGFileDownloadError.Code.RESPONSE,
                        "missing Content-Range for partial response",
                        0);
            }
            long progressBytes = append ? existingBytes : 0L;
            if (!append && existingBytes > 0) {
                logDebug("server did not return partial response, restart from zero");
                deleteFile(partFile);
            }

            long contentLength = body.contentLength();
            // Uses the Content-Range total when there is one, otherwise the body length. An
            // unknown length (-1) is clamped to 0, which turns off percent progress and the
            // completeness check.
            totalBytes = contentRange != null ? contentRange.totalLength : Math.max(0L, contentLength);
            logDebug("response accepted, append=" + append + ", totalBytes=" + totalBytes);
            // The server must resume at exactly the local offset. For example, 4096 local bytes
            // with "bytes 0-999/5000" is rejected rather than appended at the wrong place.
            if (append && contentRange.rangeStart != existingBytes) {
                throw new DownloadException(CGFileDownloadError.Code.RESPONSE, "invalid Content-Range", 0);
            }

            InputStream input = new BufferedInputStream(body.byteStream());
            // Append mode is used only for a continuation; otherwise the stream truncates the
            // partial file.
            OutputStream output = new BufferedOutputStream(new FileOutputStream(partFile, append));
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // Counting starts from the step of the bytes already on disk, so a resumed run
                // does not announce the earlier percents again.
                int lastProgressStep = progressStep(progressPermille(progressBytes, totalBytes));
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    progressBytes += read;
                    int progressStep = progressStep(progressPermille(progressBytes, totalBytes));
                    if (progressStep > lastProgressStep) {
                        lastProgressStep = progressStep;
                        notifyProgress(new CGFileDownloadProgress(
                                progressStep * PROGRESS_STEP_PERMILLE,
                                progressBytes,
                                totalBytes));
                    }
                    // Checked after each write, so the bytes written so far stay in the partial
                    // file for a later resume. The finally block closes the output, which flushes
                    // it.
                    if (pauseRequested.get() || cancelRequested.get()) {
                        throw new IOException("download interrupted");
                    }
                }
                output.flush();
            } finally {
                output.close();
                input.close();
            }

            // Catches a flag that was set after the last read returned -1, so a paused or
            // cancelled run never finalizes.
            if (pauseRequested.get() || cancelRequested.get()) {
                throw new IOException("download interrupted");
            }
            // With a known total, a body that ends early fails. A longer body is not checked here.
            if (totalBytes > 0 && progressBytes < totalBytes) {
                throw new DownloadException(CGFileDownloadError.Code.RESPONSE, "incomplete response", 0);
            }

            finishDownload();
        } finally {
            // Runs on success and on every exception, so the response is closed and the call
            // reference cleared each time.
            response.close();
            call = null;
        }
    }

    /**
     * The existing destination is deleted and the partial file renamed onto it. The state becomes
     * COMPLETED before any callback, so a later pause, cancel or handleFailure is ignored. The
     * final progress report is 1000 permille with the destination size.
     */
    private void finishDownload() throws IOException {
        if (!partFile.isFile()) {
            throw new DownloadException(CGFileDownloadError.Code.STORAGE, "missing partial file", 0);
        }
        if (destinationFile.exists() && !destinationFile.delete()) {
            throw new DownloadException(CGFileDownloadError.Code.STORAGE, "cannot replace destination file", 0);
        }
        if (!partFile.renameTo(destinationFile)) {
            throw new DownloadException(CGFileDownloadError.Code.STORAGE, "cannot finalize destination file", 0);
        }

        synchronized (this) {
            state = CGFileDownloadState.COMPLETED;
        }
        logDebug("file finalized, destination=" + filePath(destinationFile)
                + ", bytes=" + destinationFile.length());
        notifyProgress(new CGFileDownloadProgress(1000, destinationFile.length(), destinationFile.length()));
        notifyCompleted(destinationFile);
    }

    /**
     * Terminal states return early, so a late exception cannot overwrite COMPLETED, and a cancel
     * already handled by cancel() is not repeated. Cancel is checked before pause, so a pause
     * followed by a cancel still deletes both files. A pause keeps the partial file. The failure
     * callback runs outside the lock.
     */
    private void handleFailure(Exception e) {
        synchronized (this) {
            if (state == CGFileDownloadState.COMPLETED
                    || state == CGFileDownloadState.CANCELLED
                    || state == CGFileDownloadState.FAILED) {
                return;
            }

            if (cancelRequested.get()) {
                state = CGFileDownloadState.CANCELLED;
                logDebug("download cancelled, files will be deleted");
                deleteFiles();
                notifyCancelled();
                return;
            }

            if (pauseRequested.get()) {
                state = CGFileDownloadState.PAUSED;
                pauseRequested.set(false);
                logDebug("download paused, downloadedBytes=" + existingPartLength());
                notifyPaused(getProgress());
                return;
            }

            state = CGFileDownloadState.FAILED;
        }
        logError("download failed, error=" + errorMessage(e));
        notifyFailed(toDownloadError(e));
    }

    /**
     * Reads the volatile field once, so the worker resetting it to null between the check and the
     * cancel causes no NullPointerException.
     */
    private void cancelCall() {
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    private void deleteFiles() {
        deleteFile(partFile);
        deleteFile(destinationFile);
    }

    /**
     * The result of delete is ignored.
     */
    private static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private static void ensureParentDirectory(File file) throws IOException {
        File parent = file.getParentFile();
        // mkdirs can return false when another thread has just created the directory, so
        // isDirectory is checked a second time before failing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            logError("cannot create parent directory, path=" + filePath(parent));
            throw new DownloadException(CGFileDownloadError.Code.STORAGE, "cannot create download directory", 0);
        }
    }

    /**
     * BigInteger avoids long overflow of downloadedBytes * 1000 for very large sizes. The result
     * is clamped to 0..1000; for example 1,234 of 10,000 bytes gives 123.
     */
    private static int progressPermille(long downloadedBytes, long totalBytes) {
        if (downloadedBytes <= 0 || totalBytes <= 0) {
            return 0;
        }
        if (downloadedBytes >= totalBytes) {
            return 1000;
        }
        return BigInteger.valueOf(downloadedBytes)
                .multiply(BigInteger.valueOf(1000L))
                .divide(BigInteger.valueOf(totalBytes))
                .intValue();
    }

    private static int progressStep(int permille) {
        return permille / PROGRESS_STEP_PERMILLE;
    }

    /**
     * Returns -1 when the header is absent or cannot be parsed. That never equals the positive
     * local size, so the 416 shortcut is skipped.
     */
    private static long parseUnsatisfiedRangeTotal(String value) {
        if (value == null) {
            return -1L;
        }
        Matcher matcher = UNSATISFIED_RANGE.matcher(value.trim());
        if (!matcher.matches()) {
            return -1L;
        }
        try {
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Rejects ranges whose end is before their start or whose total does not exceed the end, such
     * as "bytes 100-99/500" or "bytes 0-499/499".
     */
    private static ContentRange parseContentRange(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = CONTENT_RANGE.matcher(value.trim());
        if (!matcher.matches() || "*".equals(matcher.group(3))) {
            return null;
        }
        try {
            long start = Long.parseLong(matcher.group(1));
            long end = Long.parseLong(matcher.group(2));
            long total = Long.parseLong(matcher.group(3));
            if (end < start || total <= end) {
                return null;
            }
            return new ContentRange(start, end, total);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * DownloadException keeps its own code and HTTP status. Any other exception, including file
     * write errors, is labelled NETWORK with HTTP code 0.
     */
    private CGFileDownloadError toDownloadError(Exception exception) {
        if (exception instanceof DownloadException) {
            DownloadException downloadException = (DownloadException) exception;
            return new CGFileDownloadError(
                    downloadException.code,
                    downloadException.getMessage(),
                    downloadException.httpCode,
                    exception);
        }
        return new CGFileDownloadError(
                CGFileDownloadError.Code.NETWORK,
                exception == null ? "download failed" : exception.getMessage(),
                0,
                exception);
    }

    /**
     * The listener runs on the worker thread. Swallowing its exceptions keeps a callback from
     * reaching handleFailure and failing a download that is still progressing.
     */
    private void notifyProgress(CGFileDownloadProgress progress) {
        try {
            listener.onProgress(progress);
        } catch (RuntimeException ignored) {
        }
    }

    private void notifyPaused(CGFileDownloadProgress progress) {
        try {
            listener.onPaused(progress);
        } catch (RuntimeException ignored) {
        }
    }

    private void notifyCompleted(File file) {
        try {
            listener.onCompleted(file);
        } catch (RuntimeException ignored) {
        }
    }

    private void notifyFailed(CGFileDownloadError error) {
        try {
            listener.onFailed(error);
        } catch (RuntimeException ignored) {
        }
    }

    private void notifyCancelled() {
        try {
            listener.onCancelled();
        } catch (RuntimeException ignored) {
        }
    }

    private long existingPartLength() {
        return partFile != null && partFile.isFile() ? partFile.length() : 0L;
    }

    private static String filePath(File file) {
        return file == null ? "null" : file.getAbsolutePath();
    }

    private static String errorMessage(Exception exception) {
        return exception == null ? "null" : exception.getClass().getSimpleName() + ": " + exception.getMessage();
    }

    private static void logDebug(String message) {
        LogUtil.terminal(LogUtil.LogType.d, LOG_TAG, message);
    }

    private static void logError(String message) {
        LogUtil.terminal(LogUtil.LogType.e, LOG_TAG, message);
    }

    /**
     * Extends IOException so it passes through download's throws clause while carrying an error
     * code and an HTTP status, which is 0 when the error is not HTTP.
     */
    private static final class DownloadException extends IOException {
        final CGFileDownloadError.Code code;
        final int httpCode;

        DownloadException(CGFileDownloadError.Code code, String message, int httpCode) {
            super(message);
            this.code = code;
            this.httpCode = httpCode;
        }
    }

    /**
     * Holds the parsed and validated numbers of a Content-Range header.
     */
    private static final class ContentRange {
        final long rangeStart;
        final long rangeEnd;
        final long totalLength;

        ContentRange(long rangeStart, long rangeEnd, long totalLength) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.totalLength = totalLength;
        }
    }
}
