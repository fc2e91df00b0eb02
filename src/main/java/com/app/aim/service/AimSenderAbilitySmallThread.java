package com.app.aim.service;

import cn.hutool.http.HttpRequest;

import com.app.aim.entity.AimConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimSenderAbilitySmallThread extends Thread {

    private final Logger logger = LoggerFactory.getLogger(AimSenderAbilitySmallThread.class);

    private final List<String> container;

    private final List<String> successContainer;

    private final List<String> failContainer;

    private final HttpRequest httpRequest;

    private final AtomicLong successCount;

    private final AtomicLong failCount;

    private final AimConfiguration configuration;

    private final CountDownLatch countDownLatch;

    public AimSenderAbilitySmallThread(List<String> container, List<String> successContainer, List<String> failContainer, HttpRequest httpRequest,
                                       AtomicLong successCount, AtomicLong failCount, AimConfiguration configuration, CountDownLatch countDownLatch) {
        // This runs in the constructor, so the thread name logged is that of the creating thread,
        // not this one.
        logger.info("AimSenderAbilityThread init, list size:{}, Thread: {}", container.size(), Thread.currentThread().getName());
        this.container = container;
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
        // Each thread counts down once, so anything awaiting the shared latch is released after
        // every thread has run.
        countDownLatch.countDown();
    }

    /**
     * Returns 40 lowercase hex chars, or null only if SHA1 is unavailable.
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
                shaHex = Integer.toHexString(aDigest & 0xFF);
                // Pads single-digit bytes: 0x0A becomes "a" and is written as "0a", keeping two
                // chars per byte.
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
