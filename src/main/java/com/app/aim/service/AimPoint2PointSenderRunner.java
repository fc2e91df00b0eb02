/*
 * Calls the remote API in two ways. executeAimAbilitySmall sends a batch of phone numbers, each
 * SHA-1 hashed with a "86" prefix, and sorts them into success and failure lists by the
 * receiveState returned for each. generatePoint2PointShortUrl sends one parameter entry per record
 * and returns a map from phone number to generated link. Both take their signed request from
 * initHttpMethod, so setAimConfigration must run first; errors inside their try blocks come back
 * as a FAIL ResultMsg holding every input number, or as an empty map.
 */
package com.app.aim.service;

import cn.hutool.core.date.StopWatch;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.GenerateConfiguration;
import com.app.aim.entity.ResultMsg;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * @Description 梦网方式发送类接口
 */
public class AimPoint2PointSenderRunner extends AimApiSender {

    @Override
    public void setAimConfigration(AimConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public ResultMsg executeAimAbilitySmall(List<String> mdnList) {
        // mdnList is read here, before the try, so a null list throws NullPointerException to the
        // caller instead of producing a FAIL result.
        logger.info("开始执行小批量号码获取AIM能力,号码数量:" + mdnList.size() + "个");
        // Built once, before the body is added, so every number in this batch shares one timestamp
        // and signature.
        HttpRequest httpRequest = initHttpMethod("http://cap-aim.monyun.cn:57125/ApiService/v1/AddressManage/queryAimAbility");
        int failCount = 0;
        int successCount = 0;
        List<String> syncSuccessList = new LinkedList<>();
        List<String> syncFailList = new LinkedList<>();
        StopWatch threadTime = new StopWatch("AimSenderThread");
        threadTime.start();
        try {
            //检查每个手机号拼接成JsonArray
            JSONArray mdnArray = new JSONArray();
            for (String aimMdn : mdnList) {
                JSONObject mdnJson = new JSONObject();
                // Only the hash of "86" plus the number goes out as mobile; the plain number
                // travels as custId so that each response entry can be matched back to it.
                String distMdn = sh1Dist("86" + aimMdn);
                mdnJson.put("mobile", distMdn);
                mdnJson.put("custId", aimMdn);

                mdnArray.add(mdnJson);
            }
//            构造请求JSON
            JSONObject requestJson = new JSONObject();
            requestJson.put("tplId", configuration.getTemplateId());
            requestJson.put("mobiles", mdnArray);

            logger.info("aim 查询能力api请求参数:{}", requestJson.toJSONString());

            // Try-with-resources closes the response; exceptions from execute or from the parsing
            // below are handled by the outer catch.
            try (HttpResponse response = httpRequest.body(requestJson.toJSONString()).execute()) {
//                判断请求结果是否成功
                if (response == null || !response.isOk()) {
                    // Each failure path before the per-number loop puts the whole input on the
                    // fail list with a zero success count.
                    failCount = mdnList.size();
                    syncFailList.addAll(mdnList);
                    logger.error("AimMontnetsAbilityApi response is null or error");
                    return new ResultMsg(ResultMsg.FAIL, successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
                }
//                解析请求响应JSON
                String body = response.body();
                // An empty body returns FAIL with every number on the fail list, like the other
                // failure paths.
                if (StrUtil.isEmpty(body)) {
                    failCount = mdnList.size();
                    syncFailList.addAll(mdnList);
                    return new ResultMsg(ResultMsg.FAIL, successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
                }
                JSONObject responseJson = JSONObject.parseObject(body);
//                判断API请求code是否成功
                Integer subCode = responseJson.getInteger("subCode");
                String message = responseJson.getString("message");
                if (subCode != 0) {
                    failCount = mdnList.size();
                    syncFailList.addAll(mdnList);
                    logger.error("AimMontnetsAbilityApi subCode is not 0, msg:" + message);
                    return new ResultMsg(ResultMsg.FAIL, successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
                }
//              判断请求成功后Json数组是否为空
                JSONArray mobiles = responseJson.getJSONObject("data").getJSONArray("mobiles");
                if (mobiles == null || mobiles.size() == 0) {
                    failCount = mdnList.size();
                    syncFailList.addAll(mdnList);
                    logger.error("AimMontnetsAbilityApi mobiles is null");
                    return new ResultMsg(ResultMsg.FAIL, successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
                }
//                按接收状态统计成功和失败号码
                for (int i = 0; i < mobiles.size(); i++) {
                    JSONObject item = mobiles.getJSONObject(i);
                    String sourceMdn = item.getString("custId");
                    Integer receiveState = item.getInteger("receiveState");
                    // Only receiveState 1 counts as success, and any other value counts as a
                    // failure. A missing receiveState throws during unboxing and goes to the outer
                    // catch, which drops the numbers already counted and fails the whole batch.
                    if (receiveState == 1) {
                        successCount++;
                        syncSuccessList.add(sourceMdn);
                    } else {
                        failCount++;
                        syncFailList.add(sourceMdn);
                        logger.error("AimMontnetsAbilityApi receiveState is not aim mdn, mdn:" + sourceMdn);
                    }
                }
                // Returns SUCCESS even when every returned number failed its receiveState check;
                // the flag only means the call itself worked.
                return new ResultMsg(ResultMsg.SUCCESS, successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
            }
        } catch (Exception e) {
            logger.error("AimSenderAbilityThread线程执行异常:" + e.getMessage(), e);
            // Clearing the fail list before refilling it keeps numbers already added there from
            // appearing twice.
            successCount = 0;
            syncSuccessList.clear();
            failCount = mdnList.size();
            syncFailList.clear();
            syncFailList.addAll(mdnList);
            return new ResultMsg(ResultMsg.FAIL, successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
        }
    }

    /**
     * Builds one paramList entry per record in the configuration's list, sends them with the
     * template, sign, display count and link type, and returns phone number to link for each entry
     * the API reports with resultCode 0; any failure along the way yields an empty map.
     */
    @Override
    public Map<String, String> generatePoint2PointShortUrl(GenerateConfiguration generateConfiguration) {
        try {
            String templateId = generateConfiguration.getTemplateId();
//            梦网API爱目的类型对应发送短信文件的模板类型
            int aimType = generateConfiguration.getAimType();
            String domain = generateConfiguration.getDomain();
            String urlCode = generateConfiguration.getUrlCode();
            // A blank urlType defaults to 1, and a non-numeric one throws NumberFormatException,
            // which ends in an empty map. Type 2 also sends the configured short code for each
            // entry, and types 2 and 3 send the domain.
            int urlType = StrUtil.isEmpty(generateConfiguration.getUrlType()) ? 1 : Integer.parseInt(generateConfiguration.getUrlType());
            String sign = generateConfiguration.getSign();
            // Drops the first and last characters, so "[Shop]" becomes "Shop"; a one-character
            // sign throws and ends in an empty map, while a null or empty sign is sent unchanged
            // inside a one-element list.
            if (StrUtil.isNotEmpty(sign)) {
                sign = sign.substring(1, sign.length() - 1);
            }
            Integer count = generateConfiguration.getCount();
            JSONArray list = generateConfiguration.getList();
            JSONArray paramList = new JSONArray();
//        遍历jsonObject数组
            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = list.getJSONObject(i);
                JSONObject paramItem = new JSONObject();
                String mdn = obj.getString("mdn");
                String taskId = obj.getString("taskId");
                String target = obj.getString("target");
                // custFlag carries the phone number and comes back in the response as the key of
                // the result map; custId carries the task ID.
                paramItem.put("custFlag", mdn);
                paramItem.put("custId", taskId);
//                当生成短链是提取短链接文件中文件所有参数进行组装json
//                如果不为空添加到请求参数中
//                静态类型短链不需要动态参数
                if (aimType == 2) {
                    // Records without params, or any record when aimType is not 2, get no
                    // dyncParams key at all.
                    String dynamicParamsStr = obj.getString("params");
                    if (StrUtil.isNotEmpty(dynamicParamsStr)) {
                        JSONObject dyncParamsObject = JSONObject.parseObject(dynamicParamsStr);
                        //   转换成排序MAP
                        Map<String, Object> aimTreeMap = new TreeMap<>(Comparator.naturalOrder());
//                        按键复制动态参数
                        for (String key : dyncParamsObject.keySet()) {
                            // Values are stored as strings and keys come out in ascending order,
                            // so {"b":1,"a":"x"} becomes {"a":"x","b":"1"}.
                            String value = dyncParamsObject.getString(key);
                            aimTreeMap.put(key, value);
                        }
                        paramItem.put("dyncParams", aimTreeMap);
                    }
                }
//            添加目标URL地址
                paramItem.put("customUrl", target);
                if (urlType == 2) {
                    paramItem.put("customShortCode", urlCode);
                }
                paramList.add(paramItem);
            }
            String url = "http://surl-aim.monyun.cn:57126/ApiService/v1/SCodeManage/applyAimUrl";
            HttpRequest httpRequest = initHttpMethod(url);
            JSONObject requestApiParams = new JSONObject();
            requestApiParams.put("tplId", templateId);
            requestApiParams.put("paramList", paramList);
            requestApiParams.put("smsSigns", Collections.singletonList(sign));
//          aimType为1时使用配置的展示次数,否则为1
            requestApiParams.put("showTimes", aimType == 1 ? count : 1);
            requestApiParams.put("aimCodeType", aimType);
            requestApiParams.put("generationType", urlType);
            if (urlType == 2 || urlType == 3) {
                requestApiParams.put("domain", domain);
            }
            String requestParams = requestApiParams.toJSONString();
            logger.info("p2p request generator params:" + requestParams);
            try (HttpResponse response = httpRequest.body(requestParams).execute())
            {
//                判断请求响应是否成功
                if (response == null || !response.isOk()) {
                    logger.error("AimMontnetsGenerateShortApi result is null");
                    return Collections.emptyMap();
                }
//                解析响应体
                String body = response.body();
                if (StrUtil.isEmpty(body)) {
                    logger.error("AimMontnetsGenerateShortApi result is null");
                    return Collections.emptyMap();
                }
                JSONObject result = JSONObject.parseObject(body);
//              获取code值判断是否为未知错误
                Integer code = result.getInteger("subCode");
                String message = result.getString("message");
                if (code == 0) {
                    Map<String, String> resultMap = new HashMap<>();
//                  获取data字段值
                    JSONObject data = result.getJSONObject("data");
//                  模板ID
                    String tplId = data.getString("tplId");
//                  paramList集合
                    JSONArray dataList = data.getJSONArray("paramList");
//                  循环处理
                    for (int i = 0; i < dataList.size(); i++) {
                        JSONObject resultItem = dataList.getJSONObject(i);
                        String custFlag = resultItem.getString("custFlag");
                        String aimUrl = resultItem.getString("aimUrl");
//                      生成短链错误码
                        Integer resultCode = resultItem.getInteger("resultCode");
                        // Entries with a nonzero resultCode are only logged, so the map can hold
                        // fewer numbers than were sent; a missing resultCode throws and discards
                        // the whole map.
                        if (resultCode != 0) {
                            String errorMessage = resultItem.getString("errorMessage");
                            logger.error("模板ID: " + tplId + ",手机号:" + custFlag + " 生成短链失败, error msg:{}", errorMessage);
                        } else {
                            // A number listed twice keeps only the last link returned for it.
                            resultMap.put(custFlag, aimUrl);
                        }
                    }
                    return resultMap;
                } else {
                    logger.error("AimMontnetsGenerateShortApi request code is not success code, error msg:{}", message);
                    return Collections.emptyMap();
                }
            }
        } catch (Exception e) {
            logger.error("AimMontnetsGenerateShortApi request error", e);
            return Collections.emptyMap();
        }
    }
}
