/*
 * Worker thread that sends one batch of numbers in a single POST using a request passed in by the
 * caller. It sorts the per-number reply into success and fail lists and counters, which are shared
 * through the constructor. Each number is sent as the SHA-1 hex of "86" plus the number, with the
 * plain number as custId. The reply's custId values decide which list each number joins. Numbers
 * not yet recorded when the batch fails as a whole go to the fail side, and the shared latch is
 * counted down once on every path.
 */
package com.app.aim.service;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.app.aim.entity.AimConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimSenderAbilitySmallThread extends Thread {

    private final Logger logger = LoggerFactory.getLogger(AimSenderAbilitySmallThread.class);

    /**
     * The batch to send. It is only read here, and unrecorded tracks progress separately.
     */
    private final List<String> container;

    /**
     * The numbers of container not yet counted and added.
     */
    private final List<String> unrecorded;

    /**
     * Receives the custId strings from the reply, in the order the reply lists them.
     */
    private final List<String> successContainer;

    private final List<String> failContainer;

    private final HttpRequest httpRequest;

    /**
     * Incremented alongside the matching list, one step for each number added.
     */
    private final AtomicLong successCount;

    private final AtomicLong failCount;

    private final AimConfiguration configuration;

    private final CountDownLatch countDownLatch;

    public AimSenderAbilitySmallThread(List<String> container, List<String> successContainer, List<String> failContainer, HttpRequest httpRequest,
                                       AtomicLong successCount, AtomicLong failCount, AimConfiguration configuration, CountDownLatch countDownLatch) {
        // Runs in the constructor, so this logs the thread that builds the worker, not the worker
        // itself.
        logger.info("AimSenderAbilityThread init, list size:{}, Thread: {}", container.size(), Thread.currentThread().getName());
        this.container = container;
        // This is a copy, so removals here leave container untouched. A number that appears twice
        // in the batch stays until it has been removed twice.
        this.unrecorded = new LinkedList<>(container);
        this.successContainer = successContainer;
        this.failContainer = failContainer;
        this.httpRequest = httpRequest;
        this.successCount = successCount;
        this.failCount = failCount;
        this.configuration = configuration;
        this.countDownLatch = countDownLatch;
    }

    @Override
    public void run() {
        try {
            JSONArray mdnArray = new JSONArray();
            for (String mdn : container) {
                JSONObject mdnJson = new JSONObject();
                // Only the hashed form goes in mobile. custId carries the plain number that the
                // reply echoes back for matching.
                mdnJson.put("mobile", sh1Dist("86" + mdn));
                mdnJson.put("custId", mdn);
                mdnArray.add(mdnJson);
            }

            JSONObject requestJson = new JSONObject();
            requestJson.put("tplId", configuration.getTemplateId());
            requestJson.put("mobiles", mdnArray);

            // The try-with-resources block closes the response on every exit, including the early
            // returns.
            try (final HttpResponse response = httpRequest.body(requestJson.toJSONString()).execute()) {
                // Any non-2xx status marks the whole batch failed.
                if (null == response || !response.isOk()) {
                    logger.error("AimMontnetsAbilityApi response is null or error");
                    addAllMdnFail();
                    return;
                }
                final String body = response.body();
                // An empty body marks the whole batch failed.
                if (StrUtil.isNotEmpty(body)) {
                    final JSONObject responseJson = JSONObject.parseObject(body);
                    Integer subCode = responseJson.getInteger("subCode");
                    // A missing subCode fails on unboxing. The catch block then marks the whole
                    // batch failed as well.
                    if (subCode != 0) {
                        logger.error("AimMontnetsAbilityApi subCode is not 0, msg:" + responseJson.getString("message"));
                        addAllMdnFail();
                        return;
                    }
                    // A missing data object throws here and reaches the same catch path.
                    final JSONArray mobiles = responseJson.getJSONObject("data").getJSONArray("mobiles");
                    if (null == mobiles || mobiles.size() == 0) {
                        logger.error("AimMontnetsAbilityApi mobiles is null");
                        addAllMdnFail();
                        return;
                    }
                    for (int i = 0; i < mobiles.size(); i++) {
                        JSONObject temp = mobiles.getJSONObject(i);
                        String sourceMdn = temp.getString("custId");
                        // Only receiveState 1 counts as success, and any other value is a failure.
                        // A missing state throws: entries already handled stay recorded, and the
                        // rest are failed in the catch.
                        if (temp.getInteger("receiveState") == 1) {
                            successCount.incrementAndGet();
                            successContainer.add(sourceMdn);
                        } else {
                            failCount.incrementAndGet();
                            failContainer.add(sourceMdn);
                        }
                        // This removes one matching occurrence, so a later batch failure does not
                        // count the same number again.
                        unrecorded.remove(sourceMdn);
                    }
                } else {
                    addAllMdnFail();
                }
            }
        } catch (Exception e) {
            // The numbers not yet added when the error hit are counted and added as failed.
            logger.error("AimMontnetsAbilityApi error:" + e.getMessage(), e);
            addAllMdnFail();
        } finally {
            // Each thread counts down once on every path, so anything awaiting the shared latch is
            // released after every thread has run.
            countDownLatch.countDown();
        }
    }

    /**
     * Handles batch-level failures: every number in container not yet added is counted and added
     * as failed.
     */
    private void addAllMdnFail() {
        // When an early return happens before the loop, unrecorded still holds the whole batch, so
        // every number is counted as failed.
        for (String mdn : unrecorded) {
            failCount.incrementAndGet();
            failContainer.add(mdn);
        }
    }

    /**
     * Returns the lowercase 40-character SHA-1 hex of the string's default-charset bytes, or null
     * if SHA1 is unavailable.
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
                // The mask stops sign extension: byte -1 becomes "ff", not "ffffffff". A single
                // digit such as "a" is padded to "0a" below.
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
