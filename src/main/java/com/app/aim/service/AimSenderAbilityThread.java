/*
 * Worker thread that sends one batch of numbers in a single POST using a request passed in by the
 * caller. It appends each number from the reply to a shared success or fail file writer. The
 * thread follows the same flow as the latch-based variant, but it records to files and signals
 * nothing when it finishes. Numbers are hashed as SHA-1 hex of "86" plus the number, with the
 * plain number kept as custId. Shared AtomicLong counters track the totals. The write lock from
 * the shared ReadWriteLock serializes each line written, so threads sharing the writers do not
 * interleave records.
 */
package com.app.aim.service;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;

import java.io.BufferedWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimSenderAbilityThread extends Thread {

    private final Logger logger = LoggerFactory.getLogger(AimSenderAbilityThread.class);

    private final List<String> container;

    /**
     * The numbers of container not yet counted and written.
     */
    private final List<String> unrecorded;

    /**
     * Shared across workers and written only inside writeRecord. This class neither flushes nor
     * closes it.
     */
    private final BufferedWriter aimSuccessFileWriter;

    private final BufferedWriter aimFailFileWriter;

    /**
     * Only the write lock is taken here, so holders of it exclude each other for every record
     * written.
     */
    private final ReadWriteLock readWriteLock;

    private final HttpRequest httpRequest;

    private final AtomicLong successCount;

    private final AtomicLong failCount;

    private final AimConfiguration configuration;

    public AimSenderAbilityThread(List<String> container, BufferedWriter aimSuccessFileWriter,
                                  BufferedWriter aimFailFileWriter, ReadWriteLock readWriteLock,
                                  HttpRequest httpRequest, AtomicLong successCount,
                                  AtomicLong failCount, AimConfiguration configuration) {
        // Logs the thread that constructs the worker, because the constructor does not run on the
        // worker thread.
        logger.info("AimSenderAbilityThread init, list size:{}, Thread: {}", container.size(), Thread.currentThread().getName());
        this.container = container;
        // A separate copy, so removing recorded numbers never changes container. Duplicates are
        // removed one occurrence at a time.
        this.unrecorded = new LinkedList<>(container);
        this.aimSuccessFileWriter = aimSuccessFileWriter;
        this.aimFailFileWriter = aimFailFileWriter;
        this.readWriteLock = readWriteLock;
        this.httpRequest = httpRequest;
        this.successCount = successCount;
        this.failCount = failCount;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        try {
            JSONArray mdnArray = new JSONArray();
            for (String mdn : container) {
                JSONObject mdnJson = new JSONObject();
                // The hash covers "86" plus the number. For example, "13800000000" is hashed as
                // "8613800000000".
                final String distMdn = sh1Dist("86" + mdn);
                mdnJson.put("mobile", distMdn);
                mdnJson.put("custId", mdn);
                mdnArray.add(mdnJson);
            }

            JSONObject requestJson = new JSONObject();
            requestJson.put("tplId", configuration.getTemplateId());
            requestJson.put("mobiles", mdnArray);

            // The try-with-resources block closes the response even on the early returns below.
            try (final HttpResponse response = httpRequest.body(requestJson.toJSONString()).execute()) {
                // A null response or any non-2xx status fails the whole batch before the body is
                // read.
                if (null == response || !response.isOk()) {
                    logger.error("AimMontnetsAbilityApi response is null or error");
                    writeAllMdnFail();
                    return;
                }
                final String body = response.body();
                // An empty body marks the whole batch failed.
                if (StrUtil.isNotEmpty(body)) {
                    final JSONObject responseJson = JSONObject.parseObject(body);
                    Integer subCode = responseJson.getInteger("subCode");
                    final String message = responseJson.getString("message");
                    // A missing subCode fails on unboxing and reaches the catch, which has the
                    // same result as this branch.
                    if (subCode != 0) {
                        logger.error("AimMontnetsAbilityApi subCode is not 0, msg:" + message);
                        writeAllMdnFail();
                        return;
                    }
                    // A missing data object throws here, so the batch is failed through the catch
                    // block.
                    final JSONArray mobiles = responseJson.getJSONObject("data").getJSONArray("mobiles");
                    if (null == mobiles || mobiles.size() == 0) {
                        logger.error("AimMontnetsAbilityApi mobiles is null");
                        writeAllMdnFail();
                        return;
                    }
                    for (int i = 0; i < mobiles.size(); i++) {
                        JSONObject temp = mobiles.getJSONObject(i);
                        String sourceMdn = temp.getString("custId");
                        Integer receiveState = temp.getInteger("receiveState");
                        // Only receiveState 1 is success, and every other value goes to the fail
                        // file. A null state throws, and numbers handled before it keep their
                        // records.
                        if (receiveState == 1) {
                            successCount.incrementAndGet();
                            writeRecord(sourceMdn, aimSuccessFileWriter);
                        } else {
                            failCount.incrementAndGet();
                            writeRecord(sourceMdn, aimFailFileWriter);
                        }
                        // Removing the number after writing it means a later failure path does not
                        // write it a second time.
                        unrecorded.remove(sourceMdn);
                    }
                } else {
                    writeAllMdnFail();
                }
            }

        } catch (Exception e) {
            // Exceptions, including parse errors, are logged. Records already written stay, and
            // the remaining numbers are counted and written as failed.
            logger.error("AimMontnetsAbilityApi error:" + e.getMessage(), e);
            writeAllMdnFail();
        }
    }

    /**
     * Handles batch-level failures: every number in container not yet recorded is counted and
     * written as failed.
     */
    private void writeAllMdnFail() {
        // After an early return, unrecorded is the full batch, so every number is counted and
        // written to the fail file.
        for (String mdn : this.unrecorded) {
            failCount.incrementAndGet();
            writeRecord(mdn, aimFailFileWriter);
        }
    }

    /**
     * Writes the number and a line separator while holding the write lock, so each record forms
     * one whole line. An I/O error is only logged, and the counter the caller already incremented
     * stays as it is.
     */
    private void writeRecord(String mdn, BufferedWriter writer) {
        try {
            readWriteLock.writeLock().lock();
            writer.write(mdn);
            writer.newLine();
        } catch (Exception e) {
            logger.error("AimMontnetsAbilityApi writeRecord error:" + e.getMessage(), e);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Returns lowercase SHA-1 hex, 40 characters, of the default-charset bytes. The result is null
     * if the SHA1 algorithm is missing.
     */
    private String sh1Dist(String str) {
        MessageDigest md;
        String mdigest = null;
        try {
            // 设置摘要算法
            md = MessageDigest.getInstance("SHA1");
            md.update(str.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexstr = new StringBuilder();
            String shaHex = "";
            for (byte aDigest : digest) {
                // The 0xFF mask turns negative bytes into 0–255, for example -1 into "ff".
                // One-digit results are padded with a leading 0.
                shaHex = Integer.toHexString(aDigest & 0xFF);
                if (shaHex.length() < 2) {
                    hexstr.append(0);
                }
                hexstr.append(shaHex);
            }
            mdigest = hexstr.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return mdigest;
    }

}
