/*
 * Holds the profile as plain properties with getters and setters and no checks. Every text field
 * starts as an empty string, so a fresh object never returns null from its string getters until a
 * setter stores null. sex starts at 0 and vip at false. The VIP times are kept as text, so no
 * parsing or formatting happens here.
 */
package com.lanvezo.app.bean;

/** The synced profile of the logged-in user. */
public class UserInfo {

    private String nickname = "";
    private String cellphone = "";
    private String avatar = "";
    private int sex;
    /**
     * sexDesc and vipEndTimeDesc are stored apart from sex and vipEndTime, so setting one never
     * updates the other.
     */
    private String sexDesc = "";
    private String birthday = "";
    private boolean vip;
    private String vipBeginTime = "";
    private String vipEndTime = "";
    private String vipEndTimeDesc = "";
    private String activityFlag = "";

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getSexDesc() {
        return sexDesc;
    }

    public void setSexDesc(String sexDesc) {
        this.sexDesc = sexDesc;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public String getVipBeginTime() {
        return vipBeginTime;
    }

    public void setVipBeginTime(String vipBeginTime) {
        this.vipBeginTime = vipBeginTime;
    }

    public String getVipEndTime() {
        return vipEndTime;
    }

    public void setVipEndTime(String vipEndTime) {
        this.vipEndTime = vipEndTime;
    }

    public String getVipEndTimeDesc() {
        return vipEndTimeDesc;
    }

    public void setVipEndTimeDesc(String vipEndTimeDesc) {
        this.vipEndTimeDesc = vipEndTimeDesc;
    }

    public String getActivityFlag() {
        return activityFlag;
    }

    public void setActivityFlag(String activityFlag) {
        this.activityFlag = activityFlag;
    }
}
