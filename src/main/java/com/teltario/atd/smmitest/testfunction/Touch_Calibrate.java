/*
 * Runs a touch-panel calibration step of a test sequence and reports its result back to the
 * caller. onCreate reads the test info from the launching Intent, dims the screen and, depending
 * on the device model and on whether USB or AC power is attached, either waits for the cable to be
 * unplugged or asks the operator to press Volume Up. The calibration shell command then runs from
 * mHandler or from the calibration dialog's key listener, and doFinishTest sets the activity
 * result, broadcasts the test info and finishes. The flags bCalibrationFlag and bUsbConnectedFlag
 * make each Volume Up dialog act on only one key release.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.util.TimerTask;

public class Touch_Calibrate extends Activity {
	private Touch_Calibrate mActivity;
	protected Intent mIntent;
	private WindowManager.LayoutParams mmWMLP;

	private CountDownTimer mDetectUSBTimer;
	private AlertDialog mDetectUsbDlg;

	/**
	 * Set true while the calibration dialog should accept Volume Up; the key listener clears it so
	 * a second release cannot run calibrate again.
	 */
	public boolean bCalibrationFlag;
	public boolean bUsbConnectedFlag;

	private OBJ_TEST_INFO mObjTestInfo;
	/**
	 * input_token holds the Input string split on ';': index 0 is the shell command and index 1 is
	 * the wait in milliseconds before the result is reported (or the argument passed to
	 * checkCmdOutput for the ReK_Prom item).
	 */
	private String mRet, input_token[];

	private String m_ap_name = "elan_rek_prom_test_370";
	/**
	 * Stays null unless the test item is Touch_ReK_Prom_Test; then it holds the private files path
	 * plus m_ap_name and the command token.
	 */
	private String m_ap_path = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			mActivity = Touch_Calibrate.this;
			mIntent = mActivity.getIntent();

			// On failure mObjTestInfo is parsed here only so that doFinishTest has an object to
			// write the result into.
			if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name),
						mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				return;
			}

			mActivity.setRequestedOrientation(DATASET_SMMI
					.getScreen_Orientation());
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			mActivity.setTitle(mObjTestInfo.getTestItem());
			setContentView(R.layout.auto_template);
			mActivity.findViewById(R.id.auto_template_RelativeLayout01)
					.setVisibility(View.INVISIBLE);

			// Brightness 0.1 is held for the whole test; onDestroy restores it to 1.0.
			mmWMLP = mActivity.getWindow().getAttributes();
			mmWMLP.screenBrightness = 0.1f;
			getWindow().setAttributes(mmWMLP);

			input_token = mObjTestInfo.getInput().split(";"); //cmd;time
			// Polls every 500 ms for up to 60 s: the first tick that sees no power source closes
			// the unplug prompt and posts to mHandler, which cancels this timer and starts
			// calibration; if the time runs out the test fails.
			mDetectUSBTimer = new CountDownTimer(60000, 500) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (!isConnected(mActivity)) {
						mDetectUsbDlg.dismiss();
						mHandler.sendMessage(mHandler.obtainMessage());
					}
				}

				@Override
				public void onFinish() {
					mDetectUsbDlg.dismiss();
					mObjTestInfo.setDescription("OP didn't unplug USB in 60secs!");
					Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
					doFinishTest(getString(R.string.intent_extra_Fail));
				}
			};

			bCalibrationFlag = false;
			bUsbConnectedFlag = false;
			String ModelName = android.os.Build.MODEL.replace("\n", "");
			// For these models the unplug prompt is driven by the timer alone, and an already
			// unplugged device goes straight to calibration through mHandler without any key
			// press.
			if (ModelName.compareToIgnoreCase("ME370T") == 0
					|| ModelName.compareToIgnoreCase("Full Android on Grouper") == 0
					|| ModelName.compareToIgnoreCase("Full Android on Tilapia") == 0) {
				if (isConnected(mActivity)) {
					mDetectUSBTimer.start();
					CreatemDetectUsbDlg("Caution", "OK");
				} else
					mHandler.sendMessage(mHandler.obtainMessage());
			} else {
				// Other models always wait for Volume Up, first on the unplug prompt if a cable is
				// attached, otherwise on the calibration prompt.
				if (isConnected(mActivity)) {
					bUsbConnectedFlag = true;
					CreatemDetectUsbDlg("Caution", "OK");
				} else {
					bCalibrationFlag = true;
					CreateCalibrationDlg("請按VolUp開始Touch_Calibrate，Calibrate時請不要碰觸螢幕!",
							"OK");
				}
			}

			if(mObjTestInfo.getTestItem().compareToIgnoreCase("Touch_ReK_Prom_Test") == 0) {
				m_ap_path = "/data/data/" + mActivity.getPackageName() + "/files/";
				Log.d(getString(R.string.app_name), "m_ap_name is " + m_ap_name);

				// The command token is appended after a space, so m_ap_path is a full command line
				// rather than a bare path.
				m_ap_path += m_ap_name + " " + input_token[0];
				Log.d(getString(R.string.app_name), "ap_path is " + m_ap_path);
				if (!COMMON_FUNC.checkPrivateFileExist(mActivity, m_ap_name)) {
					mObjTestInfo.setDescription("cannot find " + m_ap_name);
					Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
					doFinishTest(getString(R.string.intent_extra_Fail));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	public void CreateCalibrationDlg(String sTitle, String sButton) {
		bCalibrationFlag = true;
		final AlertDialog builder = new AlertDialog.Builder(
				mActivity).create();
		builder.setTitle(sTitle);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only the release of Volume Up with no repeats counts, so holding the key does
				// not start calibration twice.
				if ((event.getAction() == KeyEvent.ACTION_UP)
						&& (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
						&& (event.getRepeatCount() == 0) && bCalibrationFlag) {
					Log.d(getString(R.string.app_name),
							"Press VolUp Key to staret calibration");
					bCalibrationFlag = false;
					// Setting the dialog superclass's mShowing field back to true before dismiss
					// undoes the OK button handler, which clears it to keep the dialog on screen.
					try {
						java.lang.reflect.Field field = builder.getClass()
								.getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(builder, true);
					} catch (Exception e) {
						e.printStackTrace();
					}

					dialog.dismiss();
					// Exit code 0 waits input_token[1] ms on a daemon Timer before reporting, for
					// example "0;3000" reports after 3 s; any other code, including -1 from an
					// exception, fails at once.
					mRet = String.valueOf(calibrate(input_token[0]));
					if (!mRet.equals("0"))
						doFinishTest(mRet);
					else
						new java.util.Timer(true).schedule(new TimerTask() {
							public void run() {
								doFinishTest(mRet);
							}
						}, Integer.valueOf(input_token[1]));
				}
				// Returning true for every key consumes Back and other keys as well, so the dialog
				// cannot be closed from the keyboard.
				return true;
			}
		});
		builder.setCancelable(false);
		builder.setButton(sButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d(getString(R.string.app_name),
						"Button Id=" + Integer.toString(which));
				try {
					java.lang.reflect.Field field = builder.getClass()
							.getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(builder, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	public void CreatemDetectUsbDlg(String sTitle, String sButton) {
		mDetectUsbDlg = new AlertDialog.Builder(mActivity)
				.create();
		mDetectUsbDlg.setTitle(sTitle);
		mDetectUsbDlg.setMessage("請拔掉USB Cable");
		mDetectUsbDlg
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Volume Up is accepted once here; if power is still attached the test
						// ends with "usb connected", otherwise the calibration prompt replaces
						// this dialog.
						if ((event.getAction() == KeyEvent.ACTION_UP)
								&& (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
								&& (event.getRepeatCount() == 0)
								&& bUsbConnectedFlag) {
							bUsbConnectedFlag = false;
							if (isConnected(mActivity)) {
								Log.d(getString(R.string.app_name),
										"Touch Calibration detect USB connected!");
								doFinishTest("usb connected");
							} else {
								try {
									java.lang.reflect.Field field = mDetectUsbDlg
											.getClass().getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(mDetectUsbDlg, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
								dialog.dismiss();
								CreateCalibrationDlg("請按VolUp開始Touch_Calibrate，Calibrate時請不要碰觸螢幕!",
										"OK");
							}
						}
						return true;
					}
				});
		mDetectUsbDlg.setCancelable(false);
		mDetectUsbDlg.setIcon(R.drawable.my_icon);
		mDetectUsbDlg.setButton(sButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(getString(R.string.app_name),
								"Button Id=" + Integer.toString(which));
						try {
							java.lang.reflect.Field field = mDetectUsbDlg
									.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(mDetectUsbDlg, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		mDetectUsbDlg.show();
	}

	/**
	 * Reads the sticky battery broadcast, since a null receiver just returns the last
	 * ACTION_BATTERY_CHANGED intent. It returns true when the plug extra is AC or USB; otherwise
	 * it falls back to the sysfs USB gadget state. For example, a plug value of 0 with state
	 * "DISCONNECTED" gives false.
	 */
	public static boolean isConnected(Context context) {
		boolean bRet = true;
		int iResult = 1, iPlug = -1;
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, intentFilter);
		iPlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		iResult = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN);
		Log.d(context.getString(R.string.app_name), "status="
				+ Integer.valueOf(iResult));
		Log.d(context.getString(R.string.app_name), "Plug=" + Integer.valueOf(iPlug));
		if (iPlug == BatteryManager.BATTERY_PLUGGED_AC
				|| iPlug == BatteryManager.BATTERY_PLUGGED_USB)
			Log.d(context.getString(R.string.app_name), "AC Plug in");
		else {
			String mRet = COMMON_FUNC
					.getSystemOutput("cat cat /sys/class/android_usb/android0/state");
			Log.d(context.getString(R.string.app_name),
					"cat usb status\n" + mRet);
			// Only a trimmed, case-insensitive match with "CONFIGURED" counts as connected.
			if (mRet.trim()
					.equalsIgnoreCase(
							"CONFIGURED")) {
				Log.d(context.getString(R.string.app_name), "USB Plug in");
			} else
				bRet = false;
		}
		return bRet;
	}

	@Override
	protected void onDestroy() {
		// mmWMLP is null when onCreate returned early, so brightness is restored only if it was
		// lowered.
		if (mmWMLP != null) {
			mmWMLP.screenBrightness = 1.0f;
			getWindow().setAttributes(mmWMLP);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Waits 500 ms, runs cmd through /system/bin/sh -c with stderr merged into stdout, and returns
	 * the exit code from waitFor, or -1 if starting or waiting throws.
	 */
	private int calibrate(String cmd) {
		int ret = -1;
		try {
			Thread.sleep(500L);
			java.lang.Process process = new ProcessBuilder()
					.command(new String[] { "/system/bin/sh", "-c", cmd })
					.redirectErrorStream(true).start();
			ret = process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getString(R.string.app_name), e.getMessage());
		}
		return ret;
	}

	/**
	 * Only the exact string "0" maps to RESULT_OK; every other value, such as a nonzero exit code
	 * or "usb connected", gives RESULT_CANCELED. It is also called from Timer and worker threads.
	 */
	private void doFinishTest(String ret) {
		mObjTestInfo.setResult(ret);
		if (ret.equals("0"))
			mActivity.setResult(RESULT_OK, COMMON_FUNC.setTestInfo2Intent(
					mActivity, mObjTestInfo));
		else
			mActivity.setResult(RESULT_CANCELED,
					COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));

		// The same test-info intent is both set as the activity result and sent as the test-done
		// broadcast.
		Intent intent = COMMON_FUNC
				.setTestInfo2Intent(mActivity, mObjTestInfo);
		mActivity.sendBroadcast(intent); // send test done broadcast
		mActivity.finish();
	}

	/**
	 * Created with the activity, so messages run on the main thread; posting any message starts
	 * calibration.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// onTick may post several messages before the cancel takes effect, and each one that
			// is handled runs the steps below again.
			mDetectUSBTimer.cancel();

			if(mObjTestInfo.getTestItem().compareToIgnoreCase("Touch_ReK_Prom_Test") == 0) {
				new doReK_PromTest().start();
			} else {
				try {
					// The 1 s sleep and calibrate run on the main thread and block the UI until
					// the command exits.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				mRet = String.valueOf(calibrate(input_token[0]));
				if (!mRet.equals("0"))
					doFinishTest(mRet);
				else
					new java.util.Timer(true).schedule(new TimerTask() {
						public void run() {
							doFinishTest(mRet);
						}
					}, Integer.valueOf(input_token[1]));
			}
		}
	};

	/**
	 * Runs the prom check off the main thread because checkCmdOutput runs m_ap_path, and it
	 * reports "0" only when that check returns true.
	 */
	private class doReK_PromTest extends Thread {
		public void run() {
			if (COMMON_FUNC.checkCmdOutput(m_ap_path, input_token[1]))
				doFinishTest("0");
			else {
				Log.e(getString(R.string.app_name), "ReK_PromTest fail, please check log");
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}
	}
}
