/*
 * Lists the broadcast channels of one tab in a Gallery and drives a bound player service through a
 * small state machine. Tapping an item fetches a channel detail, then a stream address, then hands
 * that address to the service. The service answers through a callback that moves playerState from
 * STARTING to PREPARED or back to IDLE. A registered broadcast receiver can also restart or stop
 * playback. requestType lets only one network request run at a time, and every listener checks it
 * or playerState before acting.
 */
package com.lanvezo.app.fragments.zhibofragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.lanvezo.app.R;
import com.lanvezo.app.adapter.GalleryAdapter;
import com.lanvezo.app.activity.LoginActivity;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.service.ActivityPlayerCallback;
import com.lanvezo.app.service.GbMediaPlayerService;
import com.lanvezo.app.service.ServicePlayerInterface;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 广播Fragment
 */
@SuppressLint("ValidFragment")
public class GbFragment extends Fragment {
	/**
	 * Read from the fragment arguments in onCreateView. tabId becomes the cid query value of
	 * listUrl.
	 */
	private String tabName;
	private int tabId;
	private RelativeLayout galleryLayout;
	private Gallery gallery;
	private GalleryAdapter adapter;
	private ZbFragmentListener loadingListener;
	private Activity activity;
	private String listUrl;
	private String detailUrl;
	private Context context;
	private RelativeLayout reloadLayout;

	/**
	 * Names the request in flight. REQUEST_IDLE is the only value that lets a new list or detail
	 * request start.
	 */
	enum REQUEST_TYPE {
		REQUEST_IDLE, REQUEST_GBLIST, REQUEST_GBDETAIL, REQUEST_GBREALURL
	};

	private ServicePlayerInterface playerService;
	private ServiceConnection serviceConnection;
	private boolean bindResult = false;
	private ActivityPlayerCallback playerCallback;

	/**
	 * Gallery position whose stream last reached onPrepared. A tap on this same position stops
	 * playback instead of switching channels.
	 */
	private int preparedIndex = -1;
	/**
	 * Position the user chose most recently. playSelected, the real-url step and onPrepared all
	 * read it, so it must be set before playSelected runs.
	 */
	private int selectedIndex = -1;
	/**
	 * Read in onStopped. True means stop and clear the highlight. False means start selectedIndex
	 * once the stop completes.
	 */
	private boolean isStopOrRestart = true;
	private int gbTid = -1;
	enum PLAYER_STATE {
		IDLE, REQUESTING, STARTING, PREPARED, STOPING, STOPERROR
	};

	/**
	 * Flow: IDLE, then REQUESTING (playSelected), then STARTING (stream URL handed to the
	 * service), then PREPARED (service callback). A tap or broadcast moves it to STOPING, and
	 * onStopped returns it to IDLE.
	 */
	private PLAYER_STATE playerState = PLAYER_STATE.IDLE;
	private REQUEST_TYPE requestType = REQUEST_TYPE.REQUEST_IDLE;

	private PlayerStateReceiver receiver = null;

	/**
	 * Three background images handed to the gallery adapter. They are decoded in onCreateView
	 * before setupViews passes them on.
	 */
	private Bitmap[] bitmaps = null;

	/**
	 * RGB_565 stores 2 bytes per pixel instead of 4. The purgeable flags let the system reclaim
	 * pixel memory for these large backgrounds.
	 */
	private Bitmap decodeBitmap(Context context, int id) {
		Bitmap b = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(id);
		b = BitmapFactory.decodeStream(is, null, opt);
		return b;
	}

	/**
	 * The "tab" and "tabId" keys stored here are the ones onCreateView reads back.
	 */
	public static final Fragment newInstance(String tab, int tabid) {
		Fragment f = new GbFragment();
		Bundle b = new Bundle();
		b.putString("tab", tab);
		b.putInt("tabId", tabid);
		f.setArguments(b);
		return f;
	}


	/**
	 * Shows the gallery and hides the reload view, then wires the click, selection and item-click
	 * listeners to the adapter filled with the background bitmaps.
	 */
	private void setupViews() {
		galleryLayout.setVisibility(View.VISIBLE);
		reloadLayout.setVisibility(View.GONE);
		reloadLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				// Each listener first passes its own arguments, along with the class, method name
				// and signature, to the monitoring hook before doing its own work.
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/fragments/zhibofragment/GbFragment$2", "onClick",
						"onClick(Landroid/view/View;)V");
				// A tap on the reload view starts a new list request only when nothing is pending.
				// Otherwise it shows a toast asking the user to wait.
				if (requestType == REQUEST_TYPE.REQUEST_IDLE)
					requestData(listUrl, REQUEST_TYPE.REQUEST_GBLIST);
				else
					ToastUtil.show(context, "您点太快了，请稍后");
			}
		});
		adapter = new GalleryAdapter(getActivity());
		gallery.setAdapter(adapter);
		adapter.setImages(bitmaps);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				List<Object> list = new ArrayList<>();
				list.add(parent);
				list.add(view);
				list.add(Integer.valueOf(position));
				list.add(Long.valueOf(id));
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/fragments/zhibofragment/GbFragment$3",
						"onItemSelected", "onItemSelected(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				List<Object> list = new ArrayList<>();
				list.add(parent);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/fragments/zhibofragment/GbFragment$3",
						"onNothingSelected", "onNothingSelected(Landroid/widget/AdapterView;)V");
			}
		});
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				List<Object> list = new ArrayList<>();
				list.add(parent);
				list.add(view);
				list.add(Integer.valueOf(position));
				list.add(Long.valueOf(id));
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/fragments/zhibofragment/GbFragment$4",
						"onItemClick", "onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
				// The tap outcome depends on the player state. IDLE plays the item at once.
				// PREPARED stops the current stream first. The in-between states only show a
				// toast. Example: item 0 is prepared and the user taps item 2. isStopOrRestart
				// becomes false and stopPlayer runs. onStopped then calls playSelected for item 2.
				switch (playerState) {
				case IDLE:
					selectedIndex = position;
					playSelected();
					break;

				case REQUESTING:
					ToastUtil.show(context, "正在请求地址,请稍后");
					break;

				case STARTING:
					ToastUtil.show(context, "正在缓冲数据,请稍后");
					break;

				case PREPARED:
					selectedIndex = position;
					if (position == preparedIndex) {
						isStopOrRestart = true;
					} else {
						isStopOrRestart = false;
					}
					stopPlayer();
					break;

				case STOPING:
					ToastUtil.show(context, "播放器STOPING");
					break;

				case STOPERROR:
					ToastUtil.show(context, "播放器STOPERROR");
					break;

				default:
					ToastUtil.show(context, "播放器状态异常");
					break;
				}
			}

		});

	}

	/**
	 * Sets requestType before the task starts, on the UI thread, so the guards in the tap and
	 * reload handlers see the request as busy right away. The HTTP call runs on a worker thread.
	 * onPreExecute and onPostExecute run on the UI thread and handle the result according to type.
	 */
	private void requestData(String path, REQUEST_TYPE type) {
		requestType = type;
		new AsyncTask<String, Object, String>() {

			@Override
			protected String doInBackground(String... params) {
				// The token is joined with "&", so every path passed in must already carry a query
				// string. The real-url step reads its plain-text answer with get, as the list and
				// detail steps read theirs.
				if (type == REQUEST_TYPE.REQUEST_GBREALURL) {
					return HttpUtil.get(params[0]+"&token="+ UserSession.getToken(), null);
				}

				return HttpUtil.get(params[0]+"&token="+UserSession.getToken(), null);
			}

			@Override
			protected void onPreExecute() {
				if (loadingListener != null)
					loadingListener.setLoading(true);
			}

			@Override
			protected void onPostExecute(String result) {
				// Success of the final step: mark STARTING, highlight the item and give the
				// service the plain-text stream address. Execution then continues into the shared
				// checks below. For this type they only clear the loading indicator.
				if (type == REQUEST_TYPE.REQUEST_GBREALURL && HttpUtil.isValidResponse(result))
					try {
						playerState = PLAYER_STATE.STARTING;
						updatePlayerItem(selectedIndex, true);
						playerService.play(result);
					} catch (RemoteException e) {
						playerState = PLAYER_STATE.IDLE;
						Log.e("GbFragment",
								"mService.startGb(result) catch exception:"
										+ e.getMessage());
					} finally {
						requestType = REQUEST_TYPE.REQUEST_IDLE;
					}
				String msg = null;

				if (!HttpUtil.isValidResponse(result)) {
					ToastUtil.show(context, "您的网络不给力啊~");
					// A failed detail or stream-URL request resets the player state. A failed list
					// request swaps in the reload view instead.
					if (type != REQUEST_TYPE.REQUEST_GBLIST)
						playerState = PLAYER_STATE.IDLE;

					if (type == REQUEST_TYPE.REQUEST_GBLIST) {
						galleryLayout.setVisibility(View.GONE);
						reloadLayout.setVisibility(View.VISIBLE);
					}
					requestType = REQUEST_TYPE.REQUEST_IDLE;
					loadingListener.setLoading(false);
					return;
				}

				// The expected body is JSON with a code field, where 0 means success, an error
				// text, and data. findValue searches nested nodes, so data.list and data.playurl
				// are found at any depth.
				try {
					JsonNode node = null;
					int code = -1;

					ObjectMapper mapper = new ObjectMapper();
					if (type == REQUEST_TYPE.REQUEST_GBLIST) {
						JsonNode list = null;
						try {
							JsonNode rootnode = mapper.readTree(result);
							code = rootnode.findValue("code").asInt();
							if(code!=0){
								msg = rootnode.findValue("error").asText("接口出错");
								ToastUtil.show(context, msg);
								galleryLayout.setVisibility(View.GONE);
								reloadLayout.setVisibility(View.VISIBLE);
								// A return inside this try still runs the outer finally, which
								// resets requestType and hides the loading indicator.
								return;
							}
							node = rootnode.findValue("data");
							if(node==null){
								ToastUtil.show(context, "请求数据为空");
								galleryLayout.setVisibility(View.GONE);
								reloadLayout.setVisibility(View.VISIBLE);
								return;
							}
							list = node.findValue("list");
						} catch (Exception e) {
							list = null;
							Log.e("GbFragment",
									"catch exception:" + e.getMessage());
							msg = "接口错误，数据解析异常";
						}

						// A list needs at least one entry to be shown. An empty array, a non-array
						// or a parse failure swaps in the reload view, with the parse message or a
						// default text.
						if (list != null && list.isArray() && list.size() >= 1) {
							if (code == 0) {
								galleryLayout.setVisibility(View.VISIBLE);
								reloadLayout.setVisibility(View.GONE);
								adapter.setItems(list);
							} else {
								ToastUtil.show(context, msg);
								galleryLayout.setVisibility(View.GONE);
								reloadLayout.setVisibility(View.VISIBLE);
							}
						} else {
							if (msg == null) {
								msg = "请求数据为空";
							}
							ToastUtil.show(context, msg);
							galleryLayout.setVisibility(View.GONE);
							reloadLayout.setVisibility(View.VISIBLE);
						}
						return;
					}

					// Each detail failure sets playerState back to IDLE and opens LoginActivity: a
					// non-zero code, a missing data node, an empty playurl or a parse exception.
					if (type == REQUEST_TYPE.REQUEST_GBDETAIL) {
						try {
							String playurl = null;

							JsonNode rootnode = mapper.readTree(result);
							code = rootnode.findValue("code").asInt();
							if (code != 0) {
								msg = rootnode.findValue("error").asText("接口错误");
							} else {
								node = rootnode.findValue("data");
								if (node != null) {
									playurl = node.findValue("playurl")
											.asText();
									if (StringUtil.isEmpty(playurl)) {
										msg = "广播播放地址获取失败";
										playurl = null;
										playerState = PLAYER_STATE.IDLE;
										ToastUtil.show(context, msg);
										Intent intent = new Intent();
										intent.setClass(getActivity(),
												LoginActivity.class);
										startActivity(intent);
										return;
									}
								} else {
									msg = "获取数据为空";
									playurl = null;
									playerState = PLAYER_STATE.IDLE;
									ToastUtil.show(context, msg);
									Intent intent = new Intent();
									intent.setClass(getActivity(),
											LoginActivity.class);
									startActivity(intent);
									return;
								}
							}

							// On success the detail answer chains into the stream-address request,
							// and that request's onPostExecute starts the player.
							if (code == 0) {
								requestData(playurl,
										REQUEST_TYPE.REQUEST_GBREALURL);
							} else {
								playerState = PLAYER_STATE.IDLE;
								ToastUtil.show(context, msg);
								Intent intent = new Intent();
								intent.setClass(getActivity(),
										LoginActivity.class);
								startActivity(intent);
							}

						} catch (Exception e) {
							node = null;
							Log.e("GbFragment",
									"parse rootNode catch exception:"
											+ e.getMessage()
											+ " and result is:" + result);
							msg = "接口错误,解析异常";
							playerState = PLAYER_STATE.IDLE;
							ToastUtil.show(context, msg);
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					Log.e("GbFragment", "onPostExecute result [" + result
							+ "] catch exception:" + e.getMessage());
				} finally {
					// Runs on every path through the parsing block, including the early returns.
					// Without it the fragment would stay busy and the spinner would stay visible.
					requestType = REQUEST_TYPE.REQUEST_IDLE;
					loadingListener.setLoading(false);
				}

			}
		}.execute(path);

	}

	/**
	 * The host activity must implement ZbFragmentListener. Any exception during setup is logged,
	 * and super.onAttach still runs.
	 */
	@Override
	public void onAttach(Activity activity) {
		if (activity != null) {
			try {
				loadingListener = (ZbFragmentListener) activity;
				context = activity.getApplicationContext();
				this.activity = activity;
				audioManager = (AudioManager) activity
						.getSystemService(Context.AUDIO_SERVICE);
				if (this.activity != null) {
					// Drops a receiver left over from an earlier attach so the same fragment never
					// holds two registrations.
					unregisterPlayerReceiver();

					receiver = new PlayerStateReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction("GbPlayerBroadcastAction");
					this.activity.registerReceiver(receiver, filter);
				}

				bindPlayerService();

			} catch (Exception e) {
				Log.e("GbFragment", "onAttach catch exception:" + e.getMessage());
			}

			super.onAttach(activity);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.debug("GbFragment", "onCreateView " + tabName);
		View mView = inflater.inflate(R.layout.fragment_gb, container, false);

		tabName = getArguments().getString("tab");
		tabId = getArguments().getInt("tabId");
		listUrl = "https://api.radioapp.example/video/tv_list?cid=" + tabId ;
		// Uses the application context saved in onAttach, so the fragment must already be
		// attached.
		bitmaps = new Bitmap[] { decodeBitmap(context, R.drawable.gb_bg1),
				decodeBitmap(context, R.drawable.gb_bg2),
				decodeBitmap(context, R.drawable.gb_bg3) };

		galleryLayout = (RelativeLayout) mView.findViewById(R.id.gallery_view);
		gallery = (Gallery) mView.findViewById(R.id.gb_gallery);
		reloadLayout = (RelativeLayout) mView.findViewById(R.id.reload_layout);
		setupViews();

		// Fetches the channel list on every view creation unless a request is still pending.
		if (requestType == REQUEST_TYPE.REQUEST_IDLE)
			requestData(listUrl, REQUEST_TYPE.REQUEST_GBLIST);

		return mView;
	}

	/**
	 * Releases what onAttach set up. The static audioManager is cleared, so adjustVolume only
	 * works while an instance is attached. The service is unbound only if the bind succeeded.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		Log.e("GbFragment", "onDetach " + tabName);
		audioManager = null;
		unregisterPlayerReceiver();
		if (bindResult) {
			context.unbindService(serviceConnection);
			bindResult = false;
		}
	}

	// 处理声音大小
	private static AudioManager audioManager;

	/**
	 * Moves the music stream by one step and clamps it to the range 0 to max. Example: at volume
	 * 0, volume-down sets 0 again. At max, volume-up leaves it at max. The method always returns
	 * true, even for other key codes, which do nothing.
	 */
	public static boolean adjustVolume(int keyCode, KeyEvent event) {
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (volume > 0) {
				volume--;

			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
					0);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (volume < maxVolume) {
				volume++;

			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
					0);
			break;
		}
		return true;

	}

	/**
	 * Marks STOPING before calling the service, so taps made while the stop is pending only show a
	 * toast. The service answers through onStopped or onStopFailed.
	 */
	private void stopPlayer() {
		try {
			playerState = PLAYER_STATE.STOPING;
			playerService.stop();
		} catch (RemoteException e) {
			playerState = PLAYER_STATE.STOPERROR;
			Log.e("GbFragment", "prepareStopGb catch exception:" + e.getMessage());
		}
	}

	/**
	 * Reads the tid of the selected item. A missing or unreadable tid gives -1, which returns the
	 * state to IDLE with a toast. Otherwise the detail request starts if no other request is
	 * pending.
	 */
	private void playSelected() {
		playerState = PLAYER_STATE.REQUESTING;
		JsonNode selectedNode = adapter.getItemNode(selectedIndex);
		gbTid = -1;
		try {
			gbTid = selectedNode.get("tid").asInt();
		} catch (Exception e) {
			gbTid = -1;
		}

		if (gbTid == -1) {
			Logger.debug("GbFragment", "gbTid == -1");
			playerState = PLAYER_STATE.IDLE;
			ToastUtil.show(context, "广播ID为空,无法播放该广播");
		} else {
			detailUrl = "https://api.radioapp.example/video/tv_detail?app=android&tid=" + gbTid + "&token=" + UserSession.getToken();
			if (requestType == REQUEST_TYPE.REQUEST_IDLE) {
				requestData(detailUrl, REQUEST_TYPE.REQUEST_GBDETAIL);
			} else {
				ToastUtil.show(context, "网络忙，请稍后再试");
			}
		}
	}

	/**
	 * Reacts to broadcasts on the action registered in onAttach. A GBFLAG of 1 replays
	 * selectedIndex when idle. Any other value, including the default 0 when the extra is absent,
	 * stops a non-idle player and clears the highlight.
	 */
	class PlayerStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int flag = intent.getIntExtra("GBFLAG", 0);
			if (flag == 1) {
				Logger.debug("GbFragment", "flag == 1");
				if (playerState == PLAYER_STATE.IDLE) {
					playSelected();
				}
			} else {
				Logger.debug("GbFragment", "flag == " + flag);
				if (playerState != PLAYER_STATE.IDLE) {
					isStopOrRestart = true;
					stopPlayer();
				}

			}
		}

	}

	/**
	 * Clearing receiver after unregistering makes a second call do nothing.
	 */
	private void unregisterPlayerReceiver() {
		if (activity != null && receiver != null) {
			activity.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * playerService stays null until onServiceConnected runs. The callback is registered with the
	 * service there, so the player state only advances after the connection exists.
	 */
	private void bindPlayerService() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				playerService = ServicePlayerInterface.ServicePlayerStub
						.asInterface(service);
				try {
					playerService.setActivityCallback(playerCallback);
				} catch (RemoteException e) {
					Log.e("GbFragment",
							"onServiceConnected catch RemoteException:"
									+ e.getMessage());
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				playerService = null;
			}
		};

		playerCallback = new ActivityPlayerCallback.ActivityPlayerCallbackStub() {

			// Retries the stop. stopPlayer overwrites STOPERROR with STOPING at once, so the state
			// stays STOPERROR only if the retry's remote call fails too.
			@Override
			public void onStopFailed() throws RemoteException {
				Log.e("GbFragment", "onStopPlayerError");
				playerState = PLAYER_STATE.STOPERROR;
				isStopOrRestart = true;
				stopPlayer();
			}

			@Override
			public void onStopped() throws RemoteException {
				Log.e("GbFragment", "onStopPlayer");
				playerState = PLAYER_STATE.IDLE;
				if (isStopOrRestart) {
					Log.e("GbFragment", "is_stop_or_restart is true");
					updatePlayerItem(-1, false);
				} else {
					Log.e("GbFragment", "is_stop_or_restart is false");
					playSelected();
				}
			}

			@Override
			public void onPrepared() throws RemoteException {
				Log.e("GbFragment", "onPrepared");
				playerState = PLAYER_STATE.PREPARED;
				// Records which gallery item is actually playing, for the same-item check in the
				// tap handler.
				preparedIndex = selectedIndex;
				updatePlayerItem(preparedIndex, false);
			}

			// Any player error is treated as a stop that ends with the highlight cleared.
			@Override
			public void onError() throws RemoteException {
				Log.e("GbFragment", "onError");
				isStopOrRestart = true;
				stopPlayer();
			}
		};

		// The return value decides whether onDetach calls unbindService.
		bindResult = GbMediaPlayerService.bindToService(context, serviceConnection);
		Log.e("GbFragment", "bindService result is " + bindResult);
	}

	/**
	 * Passing -1 clears the playing mark. Any other position goes to the adapter together with the
	 * isPlaying flag: true while starting, false once prepared.
	 */
	public void updatePlayerItem(int position, boolean isPlaying) {
		if (position != -1)
			adapter.updatePlayingState(position, isPlaying);
		else
			adapter.updatePlayingState(-1, false);
	}

}
