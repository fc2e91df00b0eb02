/*
 * Stand-in for the AIM provider's HTTP API, for the tests and for trying the library on a machine
 * that cannot reach the provider. It is not the provider: it answers queryAimAbility and
 * applyAimUrl on 127.0.0.1 ports 57125 and 57126, plain HTTP and TLS on each port, checks each
 * request's signature and computes every answer from the request. A JVM started with
 * -Djdk.net.hosts.file=stubs/hosts reaches it under the provider's host names.
 */
package com.app.aim.stub;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.DetectorConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class AimStubServer extends Handler.Abstract {

    private static final String DEFAULT_DOMAIN = "surl-aim.monyun.cn";

    private final String account;

    private final String password;

    /**
     * SHA-1 hex of "86" plus each AIM-capable number, as the senders send them.
     */
    private final Set<String> capableMobiles = new HashSet<>();

    private AimStubServer(String account, String password, String capableFile) {
        this.account = account;
        this.password = password;
        for (String mdn : FileUtil.readUtf8Lines(capableFile)) {
            if (StrUtil.isNotBlank(mdn)) {
                capableMobiles.add(DigestUtil.sha1Hex("86" + mdn.trim()));
            }
        }
    }

    /**
     * Arguments: account, password, a file of AIM-capable numbers (one a line).
     */
    public static void main(String[] args) throws Exception {
        start(args[0], args[1], args[2]).join();
    }

    public static Server start(String account, String password, String capableFile) throws Exception {
        Server server = new Server();
        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStorePath("stubs/aim-stub.p12");
        sslContextFactory.setKeyStorePassword("aim-stub");
        for (int port : new int[]{57125, 57126}) {
            HttpConnectionFactory http = new HttpConnectionFactory();
            // A connection that opens with a TLS handshake goes through TLS, any other is plain HTTP.
            DetectorConnectionFactory tls = new DetectorConnectionFactory(new SslConnectionFactory(sslContextFactory, http.getProtocol()));
            ServerConnector connector = new ServerConnector(server, tls, http);
            connector.setHost("127.0.0.1");
            connector.setPort(port);
            server.addConnector(connector);
        }
        server.setHandler(new AimStubServer(account, password, capableFile));
        server.start();
        return server;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String path = Request.getPathInContext(request);
        JSONObject body = JSONObject.parseObject(Content.Source.asString(request, StandardCharsets.UTF_8));
        JSONObject answer;
        if (!signed(request.getHeaders())) {
            answer = new JSONObject();
            answer.put("subCode", 1001);
            answer.put("message", "account or pwd is wrong");
        } else if (path.endsWith("/AddressManage/queryAimAbility")) {
            answer = queryAimAbility(body);
        } else if (path.endsWith("/SCodeManage/applyAimUrl")) {
            answer = applyAimUrl(body);
        } else {
            return false;
        }
        response.getHeaders().put("Content-Type", "application/json; charset=UTF-8");
        Content.Sink.write(response, true, answer.toJSONString(), callback);
        return true;
    }

    private boolean signed(HttpFields headers) {
        String pwd = DigestUtil.md5Hex(account.toUpperCase() + "00000000" + password + headers.get("timestamp"));
        return account.equals(headers.get("account")) && pwd.equals(headers.get("pwd"));
    }

    private JSONObject queryAimAbility(JSONObject request) {
        JSONArray mobiles = new JSONArray();
        for (Object item : request.getJSONArray("mobiles")) {
            JSONObject mobile = (JSONObject) item;
            JSONObject state = new JSONObject();
            state.put("custId", mobile.getString("custId"));
            state.put("mobile", mobile.getString("mobile"));
            state.put("receiveState", capableMobiles.contains(mobile.getString("mobile")) ? 1 : 0);
            mobiles.add(state);
        }
        JSONObject data = new JSONObject();
        data.put("mobiles", mobiles);
        return success(data);
    }

    private JSONObject applyAimUrl(JSONObject request) {
        String domain = StrUtil.blankToDefault(request.getString("domain"), DEFAULT_DOMAIN);
        JSONArray paramList = new JSONArray();
        for (Object item : request.getJSONArray("paramList")) {
            JSONObject param = (JSONObject) item;
            JSONObject result = new JSONObject();
            result.put("custFlag", param.getString("custFlag"));
            result.put("custId", param.getString("custId"));
            if (StrUtil.isEmpty(param.getString("customUrl"))) {
                result.put("resultCode", 2001);
                result.put("errorMessage", "customUrl is empty");
            } else {
                String code = StrUtil.blankToDefault(param.getString("customShortCode"), RandomUtil.randomString(8));
                result.put("aimUrl", "https://" + domain + "/" + code);
                result.put("resultCode", 0);
            }
            paramList.add(result);
        }
        JSONObject data = new JSONObject();
        data.put("tplId", request.getString("tplId"));
        data.put("paramList", paramList);
        return success(data);
    }

    private static JSONObject success(JSONObject data) {
        JSONObject answer = new JSONObject();
        answer.put("subCode", 0);
        answer.put("message", "success");
        answer.put("data", data);
        return answer;
    }
}
