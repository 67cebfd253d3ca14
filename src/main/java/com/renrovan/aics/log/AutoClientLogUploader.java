/*
 * accept records a Job under the request's message ID and queues it on a single worker thread,
 * which runs Prepare, Upload and Send in that order. Before sending, the new message's random
 * source ID is put in sent, so feedback can map a receipt back to its job. Both maps and closed
 * are only touched under the instance lock, while each Job's cancelled flag is an AtomicBoolean
 * the worker reads without the lock. forget drops a job's entries, and the zip is deleted after
 * every attempt.
 */
package com.renrovan.aics.log;

import com.renrovan.aics.utils.AicsLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 服务端请求客户端日志时的自动上传：打包日志、上传、再通过 WebSocket 发一条文件消息告知服务端。
 * 同一条请求在处理中或已成功时不重复处理；服务端对文件消息的回执决定成功与否，
 * 失败或超时未收到回执的请求可以再次处理。invalidate 取消进行中的上传（连接或身份变化时）。
 */
public final class AutoClientLogUploader {
    private static final String TAG = "aics.AutoClientLog";
    /**
     * 发出文件消息后等待回执的时间，超时后同一请求可以重新上传
     */
    private static final long FEEDBACK_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(60);

    public interface Prepare {
        File prepare(File cacheDir, ClientLogUploadContext request) throws Exception;
    }

    public interface Upload {
        String upload(ClientLogUploadContext context, File file, AtomicBoolean cancellation) throws Exception;
    }

    public interface Send {
        boolean send(ClientLogUploadContext request, String url, String sourceId);
    }

    public interface Clock {
        long now();
    }

    private static final class Job {
        final ClientLogUploadContext request;
        final AtomicBoolean cancelled = new AtomicBoolean();
        String sentMessageId;
        long sentAt;
        boolean done;

        Job(ClientLogUploadContext request) {
            this.request = request;
        }
    }

    private final File cacheDir;
    private final Prepare prepare;
    private final Upload upload;
    private final Send send;
    private final Clock clock;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * 按日志请求的消息 ID
     */
    private final Map<String, Job> jobs = new HashMap<>();
    /**
     * 发出的文件消息 ID 对应的请求
     */
    private final Map<String, Job> sent = new HashMap<>();
    private boolean closed;

    public AutoClientLogUploader(File cacheDir, Prepare prepare, Upload upload, Send send, Clock clock) {
        this.cacheDir = cacheDir;
        this.prepare = prepare;
        this.upload = upload;
        this.send = send;
        this.clock = clock;
    }

    public synchronized void accept(ClientLogUploadContext request) {
        if (closed) {
            return;
        }
        Job existing = jobs.get(request.messageId);
        // A request is skipped while its job is not cancelled and is either confirmed, not yet
        // sent, or sent less than 60 s ago. Example: a job sent at t=0 with no receipt, followed
        // by accept at t=61 s, starts a new job that replaces the old entry.
        if (existing != null && !existing.cancelled.get()
                && (existing.done || existing.sentMessageId == null
                || clock.now() - existing.sentAt < FEEDBACK_TIMEOUT_NANOS)) {
            AicsLog.d(TAG, "request already handled id=" + request.messageId);
            return;
        }
        Job job = new Job(request);
        jobs.put(request.messageId, job);
        executor.execute(() -> run(job));
    }

    private void run(Job job) {
        File file = null;
        try {
            if (job.cancelled.get()) {
                return;
            }
            file = prepare.prepare(cacheDir, job.request);
            String url = upload.upload(job.request, file, job.cancelled);
            String sourceId = UUID.randomUUID().toString();
            // The cancel check and the registration share the lock with invalidate, so invalidate
            // either cancels the job before it is registered or sees sentMessageId set and leaves
            // it alone.
            synchronized (this) {
                if (job.cancelled.get()) {
                    return;
                }
                job.sentMessageId = sourceId;
                job.sentAt = clock.now();
                sent.put(sourceId, job);
            }
            // A false return means nothing went out; forgetting the job lets a repeated request
            // try again.
            if (!send.send(job.request, url, sourceId)) {
                AicsLog.d(TAG, "announce dropped id=" + job.request.messageId);
                forget(job);
            }
        } catch (Exception e) {
            AicsLog.e(TAG, "automatic upload failed id=" + job.request.messageId + ": " + e);
            forget(job);
        } finally {
            // Deletes the temporary zip on every path once prepare has returned it.
            if (file != null) {
                file.delete();
            }
        }
    }

    private synchronized void forget(Job job) {
        // Removes the entry only if it still points to this job, so a newer job for the same
        // request ID is kept.
        if (jobs.get(job.request.messageId) == job) {
            jobs.remove(job.request.messageId);
        }
        if (job.sentMessageId != null) {
            sent.remove(job.sentMessageId);
        }
    }

    /**
     * 是否为自动上传发出的文件消息
     */
    public synchronized boolean isAutomaticMessageId(String messageId) {
        return sent.containsKey(messageId);
    }

    /**
     * 文件消息的回执；是自动上传发出的消息时返回 true
     */
    public synchronized boolean feedback(String messageId, boolean success) {
        Job job = sent.get(messageId);
        if (job == null) {
            return false;
        }
        // Success marks the job done, so accept ignores that request from then on; failure forgets
        // it, so the next accept retries.
        if (success) {
            job.done = true;
        } else {
            forget(job);
        }
        AicsLog.d(TAG, "feedback id=" + job.request.messageId + " success=" + success);
        return true;
    }

    /**
     * 取消未完成的上传；已发出等待回执的不受影响
     */
    public synchronized void invalidate() {
        // Iterates over a copy because entries are removed during the loop.
        for (Job job : jobs.values().toArray(new Job[0])) {
            if (job.sentMessageId == null) {
                job.cancelled.set(true);
                jobs.remove(job.request.messageId);
            }
        }
    }

    public synchronized void close() {
        closed = true;
        invalidate();
        // shutdownNow interrupts the worker and drops jobs still queued.
        executor.shutdownNow();
    }
}
