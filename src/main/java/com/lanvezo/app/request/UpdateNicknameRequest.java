/*
 * Builds the POST that updates the profile; setParams sends nickname, birthday and sex as form
 * fields, and TaskExecutor adds the login's token and userId when set.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Updates the logged-in account's profile; a null value is not sent and stays as it is. */
public class UpdateNicknameRequest extends ApiRequest {

    public UpdateNicknameRequest(Context context) {
        super(context, "https://api.example/user/update");
        setPost(true);
    }

    public void setParams(String nickname, String birthday, String sex) {
        addParam("nickname", nickname);
        addParam("birthday", birthday);
        addParam("sex", sex);
    }
}
