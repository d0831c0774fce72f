/*
 * Builds the login request that obtains a session id. Its body holds a device description gathered
 * by MobileDeviceUtil and business info: source, package, version and the channel from a string
 * resource. RequestScanAppModel runs it as an AsyncTask. HttpBuilder.callSession uses only its
 * builder and URL, on the calling thread. It targets URL_SESSION, which setHeadData exempts from
 * its own session fetch so the request does not recurse.
 */
package com.fenvelio.knowall.appstore.task;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.bean.Bizinfo;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.bean.Device;
import com.fenvelio.knowall.appstore.config.IApiUrl;
import com.fenvelio.knowall.appstore.request.LoginReqBody;
import com.fenvelio.knowall.appstore.request.LoginRespBody;
import com.fenvelio.knowall.appstore.util.MobileDeviceUtil;

public class SessionRequestTask extends BaseTask<Data<LoginRespBody>>
{
	private Context context;

	public SessionRequestTask(Context context, View viewProgress, boolean dialogProgress)
	{
		super(context, viewProgress, dialogProgress);
		this.context = context;
	}

	@Override
	public Data<LoginRespBody> builder()
	{
		Data<LoginRespBody> data = new Data<LoginRespBody>();
		LoginReqBody loginReqBody = new LoginReqBody();

		// The shared util is created from the application context, but getCustomDeviceId still
		// receives the task's own context.
		MobileDeviceUtil mobileDeviceUtil = MobileDeviceUtil.getInstance(context.getApplicationContext());
		Device device = new Device();
		device.setDeviceid(mobileDeviceUtil.getCustomDeviceId(context));
		device.setImei(mobileDeviceUtil.getImei());
		device.setMac(mobileDeviceUtil.getMacAddress());
		device.setImsi(mobileDeviceUtil.getMobileImsi());
		device.setMobile(mobileDeviceUtil.getPhoneNum());
		device.setNetType(MobileDeviceUtil.getNetType(context));
		device.setOs("Android");
		device.setModelNo(mobileDeviceUtil.getMobileModel());
		// Width and height are joined by "*", for example 1080 and 1920 giving "1080*1920".
		device.setResolution(mobileDeviceUtil.getScreenWidth() + "*" + mobileDeviceUtil.getScreenHeight());
		device.setCpu(MobileDeviceUtil.getCpuName());
		loginReqBody.setDevice(device);

		Bizinfo bizinfo = new Bizinfo();
		bizinfo.setSource("client");
		bizinfo.setCurpkg(context.getPackageName());
		bizinfo.setVersionCode(MobileDeviceUtil.getInstance(context).getVersionCode());
		bizinfo.setVersionName(MobileDeviceUtil.getInstance(context).getVersionName());
		bizinfo.setChannel(context.getString(R.string.mainfest_channel));
		loginReqBody.setBizInfo(bizinfo);

		data.setBody(loginReqBody);
		return data;
	}

	@Override
	public String getCacheId()
	{
		// A fixed key, so the session reply is cached once per URL and is what an offline run
		// parses.
		return "-1";
	}

	@Override
	public String getServerUrl()
	{
		return IApiUrl.URL_SESSION;
	}

	@Override
	public void onPost(boolean success, Data<LoginRespBody> o, String failMessage)
	{

	}

	@Override
	public Data<LoginRespBody> parser(String json)
	{
		return JSON.parseObject(json, new TypeReference<Data<LoginRespBody>>() {});
	}
}
