/*
 * Builds the POST that migrates an account; setParams sends the old account's id as oldUserId,
 * apart from the userId field TaskExecutor adds for the current login.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Moves an old account's entitlements onto the logged-in account. */
public class UserMigrationRequest extends ApiRequest {

    public UserMigrationRequest(Context context) {
        super(context, "https://api.example/user/migrate");
        setPost(true);
    }

    public void setParams(String userId, String pwd) {
        addParam("oldUserId", userId);
        addParam("password", pwd);
    }
}
