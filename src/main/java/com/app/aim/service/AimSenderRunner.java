/*
 * Reads a file of numbers one per line, groups them into fixed-size batches and hands each batch
 * to a worker task on a thread pool. All tasks share the success and fail writers, one read-write
 * lock and two atomic counters. The method waits for the pool to drain, then returns the counts
 * and both output paths. A second method turns JSON parameters into a short-link generation
 * request, posts it and maps each successful customer flag to its returned link. A private helper
 * posts form fields to a configured short-URL path and returns the link only on a "0" result.
 */
package com.app.aim.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.StopWatch;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadFactoryBuilder;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.ResultMsg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The logger, the configuration and initHttpMethod used here come from AimSender.
 */
public class AimSenderRunner extends AimSender {


    @Override
    public ResultMsg executeAimAbility(String aimMdnFile, Integer containerSize) {
        // A new pool is built per call. With an unbounded queue, tasks wait once the 10 core
        // threads are busy instead of starting up to 20 threads. CallerRunsPolicy only applies to
        // rejected tasks.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 20, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNamePrefix("aim-worker-thread-").build(),
                new ThreadPoolExecutor.CallerRunsPolicy());

        // This logs containerSize before it is defaulted, so a null size shows here as null.
        logger.info("分包大小:" + containerSize + ",aim file:" + aimMdnFile);
        if (FileUtil.exist(aimMdnFile)) {
            StopWatch stopWatch = new StopWatch("TotalTime");

            stopWatch.start();

            BufferedReader aimFileReader = null;
            BufferedWriter aimSuccessFileWriter = null;
            BufferedWriter aimFailFileWriter = null;
            try {
                // Zero or a negative size never equals the list size after an add, so all lines
                // then go into the single remainder batch.
                if (containerSize == null) {
                    containerSize = 100;
                }

                aimFileReader = FileUtil.getUtf8Reader(aimMdnFile);

                // Both output files sit next to the input file. They are named by a millisecond
                // timestamp and opened in append mode, so two runs in the same millisecond write
                // into the same pair.
                String folder = FileUtil.getParent(aimMdnFile, 1);
                String today = DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
                String aimSuccessFile = folder + "/" + today + "_aim_success.txt";
                String aimFailFile = folder + "/" + today + "_aim_fail.txt";

                aimSuccessFileWriter = new BufferedWriter(new FileWriter(aimSuccessFile, true));
                aimFailFileWriter = new BufferedWriter(new FileWriter(aimFailFile, true));

                // This reusable buffer is copied into a fresh list before each hand-off, so
                // clearing it cannot change a batch that is still queued.
                List<String> container = new LinkedList<>();
                ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
                // Each batch task gets a request of its own, because one request cannot be sent by
                // several threads at once.
                String abilityUrl = "https://cap-aim.monyun.cn:57125/ApiService/v1/AddressManage/queryAimAbility";


                String line;
                long totalCount = 0L;
                AtomicLong successCount = new AtomicLong(0);
                AtomicLong failCount = new AtomicLong(0);

                StopWatch threadTime = new StopWatch("AimSenderThread");
                threadTime.start();


                while ((line = aimFileReader.readLine()) != null) {
                    // Blank lines are kept as empty strings and counted in totalCount.
                    String mdn = line.trim();
                    container.add(mdn);

                    totalCount++;


                    logger.info("container size:" + container.size() + ",setting size:" + containerSize);

                    if (container.size() == containerSize) {

                        List<String> aimMdnList = new ArrayList<>();
                        aimMdnList.addAll(container);
                        try {
                         executor.execute(new AimSenderAbilityThread(aimMdnList, aimSuccessFileWriter, aimFailFileWriter, readWriteLock, initHttpMethod(abilityUrl), successCount, failCount, configuration));
                        } catch (Exception e) {
                            logger.error("AimSenderAbilityThread线程执行异常:" + e.getMessage(), e);
                        }

                        container.clear();
                    }
                }

                // This sends the leftover lines that never filled a whole batch.
                if (container.size() > 0) {
                    List<String> lastContainer = new ArrayList<>();
                    lastContainer.addAll(container);
                    try {
                        executor.execute(new AimSenderAbilityThread(lastContainer, aimSuccessFileWriter, aimFailFileWriter, readWriteLock, initHttpMethod(abilityUrl), successCount, failCount, configuration));
                    } catch (Exception e) {
                        logger.error("AimSenderAbilityThread线程执行异常:" + e.getMessage(), e);
                    }
                }

                // shutdown lets the queued batches run to completion. The one-second polling can
                // delay the return by up to a second after the last task ends.
                executor.shutdown();
                while (!executor.isTerminated()) {
                    Thread.sleep(1000);
                }


                // The flush runs only after every worker has stopped writing, so buffered lines
                // from all batches reach disk before the result is built.
                aimFailFileWriter.flush();
                aimSuccessFileWriter.flush();
                threadTime.stop();
                logger.info(threadTime.getId() + "耗时 {} ms", threadTime.getTotalTimeMillis());
                // The counters hold whatever the worker tasks added. totalCount is the number of
                // lines read.
                return new ResultMsg(ResultMsg.SUCCESS, successCount.get(), failCount.get(), aimSuccessFile, aimFailFile, totalCount);
            } catch (IOException | InterruptedException e) {
                logger.error("读取文件失败:" + aimMdnFile, e);
            } finally {
                // Cancels the batches still queued when reading failed, so no worker thread is
                // left behind. After a successful run the executor has already terminated.
                executor.shutdownNow();
                // Each close has its own try, so a failure on one writer does not stop the other
                // writer or the reader from closing.
                if (aimFailFileWriter != null) {
                    try {
                        aimFailFileWriter.close();
                    } catch (IOException e) {
                        logger.error("关闭aimFailFileWriter失败", e);
                    }
                }
                if (aimSuccessFileWriter != null) {
                    try {
                        aimSuccessFileWriter.close();
                    } catch (IOException e) {
                        logger.error("关闭aimSuccessFileWriter失败", e);
                    }
                }
                if (aimFileReader != null) {
                    try {
                        aimFileReader.close();
                    } catch (IOException e) {
                        logger.error("关闭文件流失败:" + aimMdnFile, e);
                    }
                }
                // The total watch is stopped in finally, so the elapsed time is logged on failure
                // as well as on success.
                stopWatch.stop();
                logger.info(stopWatch.getId() + "耗时 " + stopWatch.getTotalTimeMillis() + " ms");
            }
        } else {
            logger.warn("梦网AIM文件不存在:{}", aimMdnFile);
        }
        // A missing file and a caught exception both produce this FAIL result with zero counts
        // and empty paths.
        return new ResultMsg(ResultMsg.FAIL, 0L, 0L, "", "", 0L);
    }


    /**
     * Any exception, from a missing field to a bad response, ends in an empty map. Callers cannot
     * tell "no links" apart from "request failed".
     */
    @Override
    public Map<String, String> generateShortUrl(JSONObject params) {
        try {
            try {
                String templateId = params.getString("templateId");
                // getInteger is unboxed to int here, so a missing aimType throws and the method
                // returns an empty map.
                int aimType = params.getInteger("aimType");
                String sign = params.getString("sign");

                if (StrUtil.isNotEmpty(sign)) {
                    // The first and last characters are removed, for example "[Shop]" becomes
                    // "Shop". A one-character sign makes substring throw, which also gives an
                    // empty map.
                    sign = sign.substring(1,sign.length() - 1);
                }
                Integer count = params.getInteger("count");
                JSONArray list = params.getJSONArray("list");

                JSONArray paramList = new JSONArray();
                // A missing "list" makes list.size() throw.
                for (int i = 0; i < list.size(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    JSONObject paramItem = new JSONObject();
                    String mdn = obj.getString("mdn");
                    String custId = obj.getString("taskId");
                    String target = obj.getString("target");

                    paramItem.put("custFlag", mdn);
                    paramItem.put("custId", custId);

                    // Only type 2 sends dynamic parameters.
                    if (aimType == 2) {
                        String dynamicParamsStr = obj.getString("params");
                        if (StrUtil.isNotEmpty(dynamicParamsStr)) {
                            JSONObject dyncParamsObject = JSONObject.parseObject(dynamicParamsStr);
                            // The values are copied as strings into a key-sorted map, so
                            // {"b":1,"a":"x"} is sent as {"a":"x","b":"1"}.
                            Map<String,Object> aimTreeMap = new TreeMap<>(Comparator.naturalOrder());
                            for (String key : dyncParamsObject.keySet()) {
                                String value = dyncParamsObject.getString(key);
                                aimTreeMap.put(key,value);
                            }
                            paramItem.put("dyncParams", aimTreeMap);
                        }
                    }
                    paramItem.put("customUrl", target);
                    paramList.add(paramItem);
                }

                //短链生成提交
                String url = "https://surl-aim.monyun.cn:57126/ApiService/v1/SCodeManage/applyAimUrl";
                HttpRequest httpRequest = initHttpMethod(url);
                JSONObject requestApiParams = new JSONObject();
                requestApiParams.put("tplId", templateId);
                requestApiParams.put("paramList", paramList);
                // An empty or null sign is still sent as a one-element list.
                requestApiParams.put("smsSigns", Collections.singletonList(sign));
                // Type 1 sends the caller's count as showTimes. Every other type sends 1.
                requestApiParams.put("showTimes", aimType == 1 ? count : 1);
                requestApiParams.put("aimCodeType", aimType);
                requestApiParams.put("generationType", 1);
                logger.info("请求梦网短链生成接口参数:" + requestApiParams.toJSONString());
                // try-with-resources closes the response on every return path inside.
                try (HttpResponse response = httpRequest.body(requestApiParams.toJSONString()).execute()) {
                    if (null != response && response.isOk()) {
                        String result = response.body();
                        logger.info("AimMontnetsGenerateShortApi result:{}", result);
                        if(StrUtil.isEmpty(result)) {
                            logger.error("AimMontnetsGenerateShortApi result is null");
                            return Collections.emptyMap();
                        }

                        JSONObject resultObject = JSONObject.parseObject(result);
                        Integer subCode = resultObject.getInteger("subCode");
                        String message = resultObject.getString("message");

                        // A missing subCode makes this unboxing throw. The exception is caught
                        // below and gives an empty map.
                        if(subCode != 0) {
                            logger.error("AimMontnetsGenerateShortApi request code is not success code, error msg:{}",message);
                            return Collections.emptyMap();
                        }

                        Map<String,String> resultMap = new HashMap<>();
                        JSONObject data = resultObject.getJSONObject("data");
                        String tplId = data.getString("tplId");

                        JSONArray dataList = data.getJSONArray("paramList");
                        // Failed items are logged and left out of the map. A custFlag that appears
                        // twice keeps the last successful link.
                        for(int i = 0; i < dataList.size(); i++) {
                            JSONObject resultItem = dataList.getJSONObject(i);

                            String custFlag = resultItem.getString("custFlag");
                            String aimUrl = resultItem.getString("aimUrl");
                            Integer resultCode = resultItem.getInteger("resultCode");
                            //0代表成功 key:手机号,value:短链
                            if(resultCode != 0) {
                                String errorMessage = resultItem.getString("errorMessage");
                                logger.error("模板ID: " + tplId + ",手机号:" + custFlag + " 生成短链失败, error msg:{}",errorMessage);
                            } else {
                                resultMap.put(custFlag,aimUrl);
                            }
                        }
                        return resultMap;
                    } else {
                        logger.error("AimMontnetsGenerateShortApi result is null");
                        return Collections.emptyMap();
                    }
                }
            } catch (Exception e) {
                logger.error("AimMontnetsGenerateShortApi request error",e);
                return Collections.emptyMap();
            }
        } catch (Exception e) {
            logger.error("aim生成短链异常,params: {}",params, e);
            return Collections.emptyMap();
        }

    }

    /**
     * Returns null when the service answers anything but result "0", or when the call or the
     * parsing throws.
     */
    private String generateSystemShortUrlCode(String spId,String taskId,String mdn,String domainName,String longUrl) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        Map<String, Object> params = new HashMap<>();
        params.put("spId", spId);
        params.put("taskId", taskId);
        params.put("mdn", mdn);
        params.put("type", "1");
        params.put("domainName", domainName);
        logger.info("longUrl:" + longUrl);
        if (StrUtil.isNotEmpty(longUrl)) {
            if(!longUrl.startsWith("http://")
                    && !longUrl.startsWith("https://")) {
                params.put("longUrl", "http://" + longUrl);
            } else {
                params.put("longUrl", longUrl);
            }
        }

        try {
            // The parameters are sent as form fields to the path taken from the configuration. The
            // timer is stopped only when this call and the JSON parsing succeed.
            String result = HttpUtil.post(configuration.getShortUrlRequestPath(), params);
            JSONObject resultObj = JSONObject.parseObject(result);
            stopWatch.stop();
            logger.info("generateSystemShortUrlCode params:" + params + ",cost:" + stopWatch.getTotalTimeMillis() + "ms");
            if (!"0".equals(resultObj.getString("result"))) {
                return null;
            }
            return resultObj.getString("url");
        } catch (Exception e) {
            logger.error("调用本地短链异常,params: {}", params, e);
            return null;
        }
    }
}
