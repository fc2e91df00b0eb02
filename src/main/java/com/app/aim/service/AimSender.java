/*
 * Abstract base for senders that call a remote HTTP API with an account and password from an
 * injected configuration. Subclasses implement the batch send and short-URL methods and can call
 * initHttpMethod to get a POST request that already carries the auth headers. setConfiguration has
 * to be called first, because initHttpMethod reads the account and password from it.
 */
package com.app.aim.service;

import cn.hutool.core.date.format.FastDateFormat;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.ResultMsg;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AimSender {

    protected final Logger logger = LoggerFactory.getLogger(AimSenderRunner.class);

    /**
     * 时间戳格式化对象(MMddHHmmss)
     */
    protected final static FastDateFormat MONTH_FORMAT = FastDateFormat.getInstance("MMddHHmmss");

    protected AimSender() {
    }

    /**
     * 注入配置信息
     */
    public final void setConfiguration(AimConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * 当前发送的配置属性信息
     */
    protected AimConfiguration configuration;

    public abstract ResultMsg executeAimAbility(String aimMdnFile, Integer containerSize);

    public abstract Map<String, String> generateShortUrl(JSONObject source);

    /**
     * 初始化带鉴权信息的HTTP请求头
     */
    protected final HttpRequest initHttpMethod(String httpUrl) {
        final HttpRequest httpRequest = HttpRequest.post(httpUrl);
        // 设置请求编码以及数据类型
        httpRequest.header("Content-Type", "application/json; charset=UTF-8");

        //请求头
        final String timestamp = MONTH_FORMAT.format(new Date());
        // pwd is the MD5 hex of the upper-cased account, the literal "00000000", the password and
        // the timestamp, joined in that order. The same timestamp string is sent in its own
        // header, so a new request gives a new pwd each second. For example, account "abc" starts
        // the hashed text with "ABC00000000".
        final String encryptPwd = DigestUtil.md5Hex(configuration.getAimAccount().toUpperCase()
                + "00000000" + configuration.getAimPassword() + timestamp);
        httpRequest.header("account", configuration.getAimAccount());
        httpRequest.header("pwd", encryptPwd);
        httpRequest.header("timestamp", timestamp);
        logger.info("初始化梦网AIM请求头:account:" + configuration.getAimAccount() + ",timestamp:" + timestamp);
        return httpRequest;
    }


}
