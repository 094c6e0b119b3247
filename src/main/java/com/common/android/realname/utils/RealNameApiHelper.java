/*
 * Checks a person's name and ID number against a remote HTTPS endpoint on a background thread,
 * then reports the outcome to a listener. verify either takes a canned answer for tester
 * identities from generateTesterJson or makes a live GET in doVerify, whose body read collects.
 * The JSON text is then parsed into VerifiedRealNameUser, and its respCode picks the passed or
 * failed callback. doPost sends a form-encoded POST with the same authorization header; each
 * request opens its own connection and no state is kept between calls.
 */
package com.common.android.realname.utils;

import android.text.TextUtils;

import com.common.android.utils.TLog;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class RealNameApiHelper {

    /**
     * 实名验证API
     */
    public static void verify(final String appCode, final String name, final String id, final RealNameVerifyListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("idNo", id);
        params.put("name", name);

        // The check and both callbacks run on a new thread, so the caller is never blocked by
        // network I/O; listeners must hop back to the main thread themselves before touching UI.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Stays empty when doVerify throws or gets a non-200 status, which sends control
                // to the final branch with an all-empty user.
                String result = "";

                //如果是测试用户就生成一个json返回
                if (IDCardUtils.isTester(name, id)) {
                    TLog.i("RealName", "Tester Info------->>:");
                    result = generateTesterJson(name, id);
                } else {
                    //调用Ali的API
                    try {
                        result = doVerify(appCode, name, id);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                TLog.i("RealName", "result = " + result);
                if (!TextUtils.isEmpty(result)) {
                    // Tester answers go through this same parse and code check as live ones.
                    VerifiedRealNameUser apiResult = new Gson().fromJson(result, VerifiedRealNameUser.class);
                    // Only the exact code "0000" passes. Any other code, including "" when the key
                    // is missing from the JSON, reaches onRealNameVerifyFailed along with the
                    // parsed respMessage.
                    if ("0000".equals(apiResult.respCode)) {
                        if (listener != null)
                            listener.onRealNameVerifyPassed(apiResult);
                    } else {
                        if (listener != null)
                            listener.onRealNameVerifyFailed(apiResult);
                    }

                } else if (listener != null) { // the request failed: no answer to read
                    listener.onRealNameVerifyFailed(new VerifiedRealNameUser());
                }
            }
        }).start();
    }

    /**
     * Returns the response lines joined without separators. On any exception it logs and returns
     * whatever was read so far, usually "". The URL must be https, because an http connection
     * fails the HttpsURLConnection cast and lands in the catch.
     */
    private static String doPost(String httpUrl, String appCode, Map<String, String> params) {
        String result = "";
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            URL urlcon = new URL(httpUrl);
            //开启和URL之间的连接
            HttpsURLConnection conn = (HttpsURLConnection) urlcon.openConnection();
            //设置通用属性
            conn.setRequestProperty("Authorization", "APPCODE " + appCode);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            //设置缓存、输入输出及读写超时
            conn.setUseCaches(false);
            // Needed before getOutputStream, otherwise writing the form body throws.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Both limits are in milliseconds, so a stalled connect or read fails after 5 seconds.
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);

            StringBuilder postBodyBuffer = new StringBuilder();
            if (null != params) {
                for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> en = it.next();
                    postBodyBuffer.append(en.getKey());
                    postBodyBuffer.append('=');
                    postBodyBuffer.append(en.getValue());
                    // '&' goes only between pairs, so {idNo=1, name=a} becomes idNo=1&name=a (or
                    // the reverse, since HashMap order is unspecified).
                    if (it.hasNext()) {
                        postBodyBuffer.append('&');
                    }
                }
            }
            byte[] postBodyBytes = postBodyBuffer.toString().getBytes();
            //获取HttpURLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            out.print(new String(postBodyBytes));
            //刷新流
            out.flush();

            // Reading the status code here also forces the request to be sent and the response
            // headers to be read.
            TLog.i("API", "conn.getResponseCode():" + conn.getResponseCode());

            //定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Drains the stream to its end, joining lines with no separator. Closing the reader also
     * closes the caller's stream.
     */
    private static String read(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        while (null != (line = br.readLine())) {
            sb.append(new String(line.getBytes(), "utf-8"));
        }
        br.close();
        return sb.toString();
    }

    //实名验证API
    private static String doVerify(String AppCode, String realName, String IDCardNumber) throws IOException {

        String host = "https://idenauthen.market.alicloudapi.com";
        String url = "/idenAuthentication";

        // Both values are percent-encoded as UTF-8, so a name "a b" is sent as name=a+b.
        String path = url + "?idNo=" + URLEncoder.encode(IDCardNumber, "UTF-8") + "&name=" + URLEncoder.encode(realName, "UTF-8");
        String urlPath = host + path;


        URL requestUrl = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
        conn.setRequestProperty("Authorization", "APPCODE " + AppCode);

        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        String result = "";
        // This call sends the request as a GET, the default method. A connect failure throws to
        // verify's catch, and a non-200 status returns "".
        if (conn.getResponseCode() == 200) {
            InputStream inputStream = conn.getInputStream();
            result = read(inputStream);
        }
        return result;

    }

    /**
     * Builds a fixed, always-passing record that ignores the given ID number. Only age varies:
     * "20" when realName equals the fixed name set below, otherwise "10".
     */
    private static String generateTesterJson(String realName, String IDCardNumber) {
        VerifiedRealNameUser realNameUser = new VerifiedRealNameUser();
        realNameUser.name = "张三";
        realNameUser.idNo = "510623199905064019";
        realNameUser.respMessage = "身份证信息匹配";
        realNameUser.respCode = "0000";
        realNameUser.province = "安徽省";
        realNameUser.city = "淮南市";
        realNameUser.county = "凤台县";
        realNameUser.birthday = "19990506";
        realNameUser.sex = "M";
        realNameUser.age = "张三".equals(realName)?"20":"10";
        return new Gson().toJson(realNameUser);
    }

    /**
     * Both methods are called on verify's background thread. When no answer was read at all,
     * failed receives a new user whose fields are all empty.
     */
    public interface RealNameVerifyListener {
        void onRealNameVerifyPassed(VerifiedRealNameUser user);

        void onRealNameVerifyFailed(VerifiedRealNameUser user);
    }

    /**
     * name	string	持证人姓名
     * idNo	string	身份证号码
     * respMessage	string	验证结果
     * respCode	string	验证代码
     * province	否	string	省
     * city	否	string	市
     * county	否	string	县/区
     * birthday	否	string	出生日期 格式:yyyyMMdd
     * sex	否	string	性别 F:女性, M: 男性
     * age	否	string	年龄
     *
     */
    public static class VerifiedRealNameUser {
        /**
         * Every field starts as "", so a key absent from the JSON leaves an empty string rather
         * than null.
         */
        @SerializedName("name")
        public String name = "";

        @SerializedName("idNo")
        public String idNo = "";

        @SerializedName("respMessage")
        public String respMessage = "";

        @SerializedName("respCode")
        public String respCode = "";

        @SerializedName("province")
        public String province = "";

        @SerializedName("city")
        public String city = "";

        @SerializedName("county")
        public String county = "";

        @SerializedName("birthday")
        public String birthday = "";

        @SerializedName("sex")
        public String sex = "";

        @SerializedName("age")
        public String age = "";

    }

}
