/*
 * Base for senders that call the remote address and short-link API: subclasses store an
 * AimConfiguration, build signed POST requests through initHttpMethod, and hash phone numbers with
 * sh1Dist. The configuration must be set before initHttpMethod runs, because it reads the account
 * and password and throws NullPointerException otherwise.
 */
package com.app.aim.service;

import cn.hutool.core.date.format.FastDateFormat;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.http.HttpRequest;

import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.GenerateConfiguration;
import com.app.aim.entity.ResultMsg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AimApiSender {
    protected final Logger logger = LoggerFactory.getLogger(AimApiSender.class);
    /**
     * Writes month, day, hour, minute and second as ten digits with no year; the same string
     * becomes the timestamp header and part of the signed input.
     */
    protected static final FastDateFormat MONTH_FORMAT = FastDateFormat.getInstance("MMddHHmmss");
    protected AimConfiguration configuration;

    public abstract void setAimConfigration(AimConfiguration configuration);

    public abstract ResultMsg executeAimAbilitySmall(List<String> records);

    public abstract Map<String, String> generatePoint2PointShortUrl(GenerateConfiguration generateConfiguration);

    /**
     * 初始化HTTP请求头
     *
     * @param httpUrl 请求的API地址
     * @return 返回HttpRequest对象
     */
    protected final HttpRequest initHttpMethod(String httpUrl) {
        HttpRequest httpRequest = HttpRequest.post(httpUrl);
        httpRequest.header("Content-Type", "application/json; charset=UTF-8");
        String timestamp = MONTH_FORMAT.format(new Date());
        // The pwd header is the lowercase MD5 hex of the uppercased account, the literal
        // "00000000", the password and the timestamp, so it changes every second; for account
        // "abc" the hashed input begins "ABC00000000".
        String encryptPassword = DigestUtil.md5Hex(configuration.getAimAccount().toUpperCase() + "00000000" + configuration.getAimPassword() + timestamp);
        httpRequest.header("account", configuration.getAimAccount());
        httpRequest.header("pwd", encryptPassword);
        httpRequest.header("timestamp", timestamp);
//        设置5秒超时
        httpRequest.timeout(5 * 1000);
        logger.info("初始化梦网AIM请求头:account:" + configuration.getAimAccount() + ",timestamp:" + timestamp);
        return httpRequest;
    }

    /**
     * sh1摘要算法
     * @param source 源字符串
     * @return 摘要后的字符串
     */
    protected final String sh1Dist(String source){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(source.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexstr=new StringBuilder();
            String shaHex="";
            for (byte b: digest) {
                // Masking with 0xFF turns negative bytes positive, so -1 becomes "ff", and a
                // one-digit result such as "a" for 10 gets a leading zero, giving 40 hex
                // characters for the 20-byte digest.
                shaHex = Integer.toHexString(b & 0XFF);
                if (shaHex.length() < 2) {
                    hexstr.append(0);
                }
                hexstr.append(shaHex);

            }
            return hexstr.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
