/*
 * Collects an order's fields through setters. getOrderInfo then joins them in a fixed key order,
 * signs that exact text with the RSA private key and appends the sign. The signature covers only
 * the text before &sign, so the order and quoting of those pairs must not change after signing.
 * Setters may run in any order. A field never set appears as the text null in the order string.
 */
package com.lanvezo.app.pay.alipay;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/** An Alipay order as the server creates it, and the signed order string the SDK's PayTask takes. */
public class PayOrder {

    private String outTradeNo;
    private String payType;
    private String totalFee;
    private String subject;
    private String body;
    private String partner;
    private String seller;
    private String privatePem;
    private String publicPem;
    private String returnUrl;
    private String notifyUrl;

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public void setPrivatePem(String privatePem) {
        this.privatePem = privatePem;
    }

    public void setPublicPem(String publicPem) {
        this.publicPem = publicPem;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    /** key="value" pairs joined by '&', then the URL-encoded RSA (SHA1) sign; a key that fails gives an empty sign. */
    public String getOrderInfo() {
        // Values are placed between double quotes as given, with no escaping. seller goes under
        // seller_id and payType under payment_type.
        String content = "partner=\"" + partner + "\""
                + "&seller_id=\"" + seller + "\""
                + "&out_trade_no=\"" + outTradeNo + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + body + "\""
                + "&total_fee=\"" + totalFee + "\""
                + "&notify_url=\"" + notifyUrl + "\""
                + "&payment_type=\"" + payType + "\""
                + "&return_url=\"" + returnUrl + "\"";
        // sign_type follows the sign and lies outside the signed text.
        return content + "&sign=\"" + sign(content) + "\"&sign_type=\"RSA\"";
    }

    private String sign(String content) {
        try {
            // privatePem must hold the Base64 text of a PKCS#8-encoded RSA private key. A key in
            // any other form fails here and yields an empty sign.
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privatePem, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 on one line. URL encoding then turns its '+', '/' and '='
            // into %2B, %2F and %3D.
            return URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
