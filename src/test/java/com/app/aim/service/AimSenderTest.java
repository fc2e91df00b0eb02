/*
 * Exercises AimSenderRunner, AimPoint2PointSenderRunner and their ability threads over HTTP
 * against AimStubServer, which startStub launches once for the class and stopStub shuts down. The
 * stub learns which numbers are capable from a temp file holding the entries of NUMBERS that end
 * in 0, so every expected count and list below comes from the capable helper or from counting
 * those numbers. One test answers instead with its own JDK HttpServer, to feed a reply with a
 * missing field.
 */
package com.app.aim.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.GenerateConfiguration;
import com.app.aim.entity.ResultMsg;
import com.app.aim.stub.AimStubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedWriter;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the senders against the stand-in server in stubs/, which finds every tenth number below
 * AIM capable.
 */
class AimSenderTest {

    /**
     * Account and password must equal those given to AimStubServer.start in startStub;
     * errorPathsFailTheWholeRequest swaps in a wrong password to make the signature check fail.
     */
    private static final AimConfiguration CONFIGURATION = new AimConfiguration("aim01", "secret", null, "tpl-1");

    /**
     * 250 numbers, 13800000000 to 13800000249: %04d pads the index, so 7 gives 13800000007; the 25
     * that end in 0 are the capable ones.
     */
    private static final List<String> NUMBERS = IntStream.range(0, 250)
        .mapToObj(i -> String.format("1380000%04d", i)).collect(Collectors.toList());

    /**
     * Shared by every test; the stub binds the fixed ports 57125 and 57126, so one instance serves
     * the whole class.
     */
    private static Server server;

    /**
     * The capable file must be written before start, since the stub reads it once while it is
     * built.
     */
    @BeforeAll
    static void startStub(@TempDir Path dir) throws Exception {
        File capable = dir.resolve("capable.txt").toFile();
        FileUtil.writeUtf8Lines(capable(NUMBERS, true), capable);
        server = AimStubServer.start("aim01", "secret", capable.getPath());
    }

    @AfterAll
    static void stopStub() throws Exception {
        server.stop();
    }

    /**
     * Keeps, in input order, the numbers ending in 0 when capable is true and all others when
     * false; for the first 12 numbers true gives 13800000000 and 13800000010.
     */
    private static List<String> capable(List<String> numbers, boolean capable) {
        return numbers.stream().filter(n -> n.endsWith("0") == capable).collect(Collectors.toList());
    }

    private static List<String> sortedLines(String file) {
        List<String> lines = FileUtil.readUtf8Lines(file);
        Collections.sort(lines);
        return lines;
    }

    /**
     * Builds a one-number request whose item has a target but no params; only the sign varies, so
     * errorPathsFailTheWholeRequest can reuse it with "x".
     */
    private static GenerateConfiguration shortUrlConfiguration(String sign) {
        JSONObject item = new JSONObject();
        item.put("mdn", "13800000001");
        item.put("taskId", "task-1");
        item.put("target", "https://shop.example/item");
        GenerateConfiguration configuration = new GenerateConfiguration();
        configuration.setTemplateId("tpl-1");
        configuration.setAimType(1);
        configuration.setCount(3);
        configuration.setDomain("d.example");
        configuration.setUrlType("2");
        configuration.setUrlCode("abc123");
        configuration.setSign(sign);
        configuration.setList(new JSONArray(Collections.singletonList(item)));
        return configuration;
    }

    /**
     * 25 of the 250 numbers end in 0 and 225 do not, so the counts and the sorted success and fail
     * files must match capable(NUMBERS, true) and capable(NUMBERS, false) exactly, which also
     * shows no line is written twice.
     */
    @Test
    void executeAimAbilityCountsAndWritesEveryNumberOfEveryBatchOnce(@TempDir Path dir) {
        File mdnFile = dir.resolve("mdn.txt").toFile();
        FileUtil.writeUtf8Lines(NUMBERS, mdnFile);
        AimSenderRunner runner = new AimSenderRunner();
        runner.setConfiguration(CONFIGURATION);

        ResultMsg result = runner.executeAimAbility(mdnFile.getPath(), 100);

        assertEquals(ResultMsg.SUCCESS, result.getResult());
        assertEquals(250, result.getTotalCount());
        assertEquals(25, result.getSuccessCount());
        assertEquals(225, result.getFailCount());
        assertEquals(capable(NUMBERS, true), sortedLines(result.getSuccessFile()));
        assertEquals(capable(NUMBERS, false), sortedLines(result.getFailFile()));
        // A path that does not exist must give FAIL rather than throw.
        assertEquals(ResultMsg.FAIL, runner.executeAimAbility(dir.resolve("missing.txt").toString(), 100).getResult());
    }

    @Test
    void abilityThreadsRecordTheRestOfABatchAsFailedWhenAnEntryHasNoState(@TempDir Path dir) throws Exception {
        // A provider whose second entry lacks its receiveState.
        HttpServer provider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Answers every request with the same body, whatever numbers were sent: the first number
        // is capable, the second has no receiveState and the third is absent.
        provider.createContext("/", exchange -> {
            byte[] body = ("{\"subCode\":0,\"data\":{\"mobiles\":[{\"custId\":\"13800000000\",\"receiveState\":1},"
                + "{\"custId\":\"13800000001\"}]}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        provider.start();
        String url = "http://localhost:" + provider.getAddress().getPort() + "/";
        List<String> batch = NUMBERS.subList(0, 3);
        File failFile = dir.resolve("fail.txt").toFile();
        AtomicLong successCount = new AtomicLong();
        AtomicLong failCount = new AtomicLong();
        List<String> smallFail = new ArrayList<>();
        // Both writers are closed by try-with-resources before fail.txt is read below, so their
        // buffered lines are flushed by then.
        try (BufferedWriter success = FileUtil.getWriter(dir.resolve("success.txt").toFile(), StandardCharsets.UTF_8, false);
             BufferedWriter fail = FileUtil.getWriter(failFile, StandardCharsets.UTF_8, false)) {
            // run() rather than start() keeps both threads on the test's own thread, so their
            // results are complete when the block ends.
            new AimSenderAbilityThread(batch, success, fail, new ReentrantReadWriteLock(), HttpRequest.post(url),
                successCount, failCount, CONFIGURATION).run();
            new AimSenderAbilitySmallThread(batch, new ArrayList<>(), smallFail, HttpRequest.post(url),
                new AtomicLong(), new AtomicLong(), CONFIGURATION, new CountDownLatch(1)).run();
        } finally {
            provider.stop(0);
        }

        // Only the first number counts as a success; the one without receiveState and the number
        // after it in the batch are both failed.
        assertEquals(1, successCount.get());
        assertEquals(2, failCount.get());
        assertEquals(batch.subList(1, 3), FileUtil.readUtf8Lines(failFile));
        assertEquals(batch.subList(1, 3), smallFail);
    }

    /**
     * The entry without a target must be missing from the returned map, which is keyed by mdn.
     */
    @Test
    void generateShortUrlMapsEachNumberWithATargetToItsUrl() {
        JSONObject withTarget = new JSONObject();
        withTarget.put("mdn", "13800000001");
        withTarget.put("taskId", "task-1");
        withTarget.put("target", "https://shop.example/item");
        withTarget.put("params", "{\"name\":\"Li\"}");
        JSONObject withoutTarget = new JSONObject();
        withoutTarget.put("mdn", "13800000002");
        withoutTarget.put("taskId", "task-1");
        JSONObject params = new JSONObject();
        params.put("templateId", "tpl-1");
        params.put("aimType", 2);
        params.put("sign", "[Shop]");
        params.put("list", new JSONArray(Arrays.asList(withTarget, withoutTarget)));
        AimSenderRunner runner = new AimSenderRunner();
        runner.setConfiguration(CONFIGURATION);

        Map<String, String> urls = runner.generateShortUrl(params);

        assertEquals(Collections.singleton("13800000001"), urls.keySet());
        // Only the prefix is checked: no domain or urlCode is set, and the stub then uses its
        // default domain and a random eight-character code.
        assertTrue(urls.get("13800000001").startsWith("https://surl-aim.monyun.cn/"), urls.toString());
    }

    /**
     * Of the first 12 numbers, 13800000000 and 13800000010 end in 0, giving 2 successes and 10
     * failures; the lists are compared unsorted, so each must keep input order.
     */
    @Test
    void executeAimAbilitySmallSplitsCapableFromOtherNumbers() {
        AimPoint2PointSenderRunner sender = new AimPoint2PointSenderRunner();
        sender.setAimConfigration(CONFIGURATION);

        ResultMsg result = sender.executeAimAbilitySmall(NUMBERS.subList(0, 12));

        assertEquals(ResultMsg.SUCCESS, result.getResult());
        assertEquals(Arrays.asList("13800000000", "13800000010"), result.getSuccessList());
        assertEquals(capable(NUMBERS.subList(0, 12), false), result.getFailList());
        assertEquals(2, result.getSuccessCount());
        assertEquals(10, result.getFailCount());
    }

    @Test
    void generatePoint2PointShortUrlUsesTheGivenDomainAndCode() {
        AimPoint2PointSenderRunner sender = new AimPoint2PointSenderRunner();
        sender.setAimConfigration(CONFIGURATION);

        Map<String, String> urls = sender.generatePoint2PointShortUrl(shortUrlConfiguration("[Shop]"));

        assertEquals(Collections.singletonMap("13800000001", "https://d.example/abc123"), urls);
    }

    @Test
    void smallThreadsFillTheListsAndCountersOfEveryBatch() throws Exception {
        AimPoint2PointSenderRunner sender = new AimPoint2PointSenderRunner();
        sender.setAimConfigration(CONFIGURATION);
        List<String> success = Collections.synchronizedList(new ArrayList<>());
        List<String> fail = Collections.synchronizedList(new ArrayList<>());
        AtomicLong successCount = new AtomicLong();
        AtomicLong failCount = new AtomicLong();
        // Two, one per started thread; the await below returns true only if both count down within
        // 30 seconds.
        CountDownLatch latch = new CountDownLatch(2);

        for (List<String> batch : Arrays.asList(NUMBERS.subList(0, 10), NUMBERS.subList(10, 25))) {
            // The URL names the provider's host on port 57125, so it reaches the stub only where
            // that host resolves to 127.0.0.1.
            new AimSenderAbilitySmallThread(batch, success, fail,
                sender.initHttpMethod("http://cap-aim.monyun.cn:57125/ApiService/v1/AddressManage/queryAimAbility"),
                successCount, failCount, CONFIGURATION, latch).start();
        }

        assertTrue(latch.await(30, TimeUnit.SECONDS));
        Collections.sort(success);
        Collections.sort(fail);
        // Numbers 0 to 24 hold three ending in 0 (0, 10 and 20), leaving 22 failures.
        assertEquals(Arrays.asList("13800000000", "13800000010", "13800000020"), success);
        assertEquals(capable(NUMBERS.subList(0, 25), false), fail);
        assertEquals(3, successCount.get());
        assertEquals(22, failCount.get());
    }

    /**
     * A bad password makes the stub answer subCode 1001 to every call, so the whole batch must
     * land in the fail list in input order and the success list stays empty.
     */
    @Test
    void errorPathsFailTheWholeRequest() {
        AimPoint2PointSenderRunner wrongPassword = new AimPoint2PointSenderRunner();
        wrongPassword.setAimConfigration(new AimConfiguration("aim01", "wrong", null, "tpl-1"));
        ResultMsg result = wrongPassword.executeAimAbilitySmall(NUMBERS.subList(0, 3));
        assertEquals(ResultMsg.FAIL, result.getResult());
        assertEquals(NUMBERS.subList(0, 3), result.getFailList());
        assertEquals(Collections.emptyList(), result.getSuccessList());

        AimPoint2PointSenderRunner sender = new AimPoint2PointSenderRunner();
        sender.setAimConfigration(CONFIGURATION);
        // A sign of "x" must yield an empty map; the stub itself never reads the sign.
        assertEquals(Collections.emptyMap(), sender.generatePoint2PointShortUrl(shortUrlConfiguration("x")));
    }
}
