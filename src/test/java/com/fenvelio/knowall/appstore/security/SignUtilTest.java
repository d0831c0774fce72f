/*
 * Checks the output of SignUtil.getReqJson. The head's sign must be the MD5 hex of the timestamp
 * followed by the app key. The JSON must be pure ASCII yet parse back to the original non-ASCII
 * channel. Given "true", the same JSON must come out DES-encrypted and Base64-encoded. Each form
 * is then posted to the session endpoint: the server must accept the plain and the encrypted body
 * and reject one signed with another key.
 */
package com.fenvelio.knowall.appstore.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.StoreTestBase;
import com.fenvelio.knowall.appstore.bean.Bizinfo;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.bean.Head;
import com.fenvelio.knowall.appstore.config.IApiUrl;
import com.fenvelio.knowall.appstore.http.HttpUtils;
import com.fenvelio.knowall.appstore.request.LoginReqBody;
import com.fenvelio.knowall.appstore.request.LoginRespBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SignUtilTest extends StoreTestBase {

    /**
     * Posts the text as the raw body and returns the st code from the reply's head. ISO-8859-1
     * maps each char below 256 to one byte, and the bodies sent are ASCII JSON or Base64, so no
     * byte is lost.
     */
    private static int post(String text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HttpUtils.serverUrl(IApiUrl.URL_SESSION)).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return JSON.parseObject(reply).getJSONObject("head").getIntValue("st");
    }

    @Test
    public void requestsAreSignedAsciiAndDesEncryptedWhenAsked() throws Exception {
        // This key from the app's string resources both signs the request and supplies the DES
        // key.
        String key = RuntimeEnvironment.getApplication().getString(R.string.key);
        Data<LoginRespBody> data = new Data<>();
        Head head = new Head();
        head.setI("");
        // The timestamp is fixed so the expected sign can be built from the same digits below.
        head.setTm(20240101120000123L);
        data.setHead(head);
        LoginReqBody body = new LoginReqBody();
        body.setBizInfo(new Bizinfo());
        // A non-ASCII channel value checks that escaping keeps the text intact.
        body.getBizInfo().setChannel("商店");
        data.setBody(body);

        String json = SignUtil.getReqJson(data, key, "false");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("20240101120000123" + key).getBytes(StandardCharsets.UTF_8));
        // %032x pads the digest to 32 hex digits, keeping the leading zeros that a plain
        // BigInteger hex string would drop.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), JSON.parseObject(json).getJSONObject("head").getString("sign"));
        // Every char below 128 means non-ASCII text was escaped, yet the next check still finds
        // the original channel after parsing.
        assertTrue(json.chars().allMatch(c -> c < 128));
        assertEquals("商店", JSON.parseObject(json).getJSONObject("body").getJSONObject("bizInfo").getString("channel"));

        String des = SignUtil.getReqJson(data, key, "true");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // The DES key is the first eight chars of the app key taken as UTF-8 bytes; DES takes an
        // 8-byte key, so this relies on those chars being one byte each.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.substring(0, 8).getBytes(StandardCharsets.UTF_8), "DES"));
        assertEquals(json, new String(cipher.doFinal(Base64.decode(des, Base64.DEFAULT)), StandardCharsets.UTF_8));

        // The plain and the encrypted body both get 200, while a body signed with a different key
        // gets 401.
        assertEquals(200, post(json));
        assertEquals(200, post(des));
        assertEquals(401, post(SignUtil.getReqJson(data, "another-key", "false")));
    }
}
