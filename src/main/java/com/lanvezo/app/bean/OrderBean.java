/*
 * Mutable holder for one order. Every field is a String: ids, subject and body, creation and
 * expiry times, product name, pay status and type with their display texts, and total fee. Pay
 * status and type are kept both as raw values and as Desc display texts, and only the Desc forms
 * have getters here. Display code therefore reads the Desc texts, while the raw values can only be
 * set.
 */
package com.lanvezo.app.bean;

/** One order of the user's order list. */
public class OrderBean {

    private String orderId;
    private String subject;
    private String body;
    /**
     * Times are kept as text in whatever format the caller stored, not as parsed dates.
     */
    private String createTime;
    private String productName;
    private String expireDate;
    private String payStatus;
    private String payType;
    private String payStatusDesc;
    private String payTypeDesc;
    /**
     * Kept as text, so any sum or comparison needs the caller to parse it first.
     */
    private String totalFee;
    /**
     * Can be set, but this class has no getter for it.
     */
    private String productId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPayStatusDesc() {
        return payStatusDesc;
    }

    public void setPayStatusDesc(String payStatusDesc) {
        this.payStatusDesc = payStatusDesc;
    }

    public String getPayTypeDesc() {
        return payTypeDesc;
    }

    public void setPayTypeDesc(String payTypeDesc) {
        this.payTypeDesc = payTypeDesc;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
