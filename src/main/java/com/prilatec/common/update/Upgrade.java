/*
 * Checks a server for a newer app version and, if the user agrees, downloads and installs it.
 * checkUpdateInfo runs checkVersionRunnable on a worker thread, which posts its result to
 * mHandler. On HASNewVersion a notice dialog leads to showDownloadDialog, which enqueues a
 * DownloadManager request and starts a one-second Timer whose DelayTask posts progress. On
 * DOWN_OVER the handler cancels the timer, closes the dialog and calls installApk, which starts
 * the installer only if the downloaded package matches this app's name and signatures. The
 * download id is persisted in SharedPreferences so the polling and install steps can find it.
 */
package com.prilatec.common.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavel.android.R;
import com.quavavel.utils.NetUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Upgrade {
    private static String TAG = Upgrade.class.getSimpleName();
	/**
	 * Message codes for mHandler: checkVersionRunnable posts the version results, DelayTask the
	 * download ones, and installApk posts DOWN_ERROR.
	 */
	private static final int ISNewVersion = -1;
    private static final int NETERROR = 4;
    private static final int HASNewVersion = 0;
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_ERROR = 3;
    private static final String UPGRADE_URL = "http://open3.updates.example//version/getversion?platform=android";
    
    
    /**
     * Static, so shared by every instance; the constructor resets it, and it becomes true when the
     * flow ends without a download: already newest, fetch failed, or the user chose later.
     */
    public static boolean updateQuit = false;
    public static String downUrl = "";
    public static String apkUrl = "";
    
    public boolean showIsNewVersion = false;
    /**
     * Installed versionCode; stays 1 if the package lookup throws, so any server version above 1
     * then counts as newer.
     */
    int versionCode = 1;
    
    private static final String APP_NAME = "quavavel.apk";
    public static String PREFERENCE_NAME = "quavavel";
    public static final String DOWNLOAD_ID = "quavavel_download_id";
    
    private Context mContext;
    private String updateMsg = "更新";
    
    private ProgressBar progressBar;
    private TextView percentTV;
    private Thread checkIsNewVersionThread;
    private Timer delayTimer;
    private AlertDialog dialog;
    private DownloadInfoListener downloadInfoListener;
    
    private boolean mMustUpgrade = false;
    private boolean mNewestVersionTip = false;
    
	private DownloadManager downloader;
	private long lastDownloadId = 0;
    
    public interface DownloadInfoListener {
    	public void uploadInfo(int mLastversionCode);
    }
    
    private class DelayTask extends TimerTask {
    	
		@Override
		public void run() {
			// Reread from preferences on every tick so it follows the id that downloadApk stored.
			lastDownloadId = getLong(mContext.getApplicationContext(), DOWNLOAD_ID);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(lastDownloadId);
			Cursor cursor = downloader.query(query);
			if (cursor != null && cursor.moveToFirst()) {
				int size_index = cursor
						.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				int downloaded_index = cursor
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				int total = cursor.getInt(size_index);
				int current = cursor.getInt(downloaded_index);
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				// Progress in whole percent, e.g. 512000 of 2048000 bytes gives 25. Completion is
				// signalled once the download has succeeded or failed, which also cancels this timer;
				// installApk then reports a failed one.
				int value = Math.round( ( (float) current / total ) * 100 );
				Message rMsg = new Message();
				rMsg.what = DOWN_UPDATE;
				rMsg.arg1 = value;
				mHandler.sendMessage(rMsg);
				if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
					mHandler.sendEmptyMessage(DOWN_OVER);
				}
			}
			// Closed whether or not a matching row was found.
			if (cursor != null) {
				cursor.close();
			}

		}
	}
    
    /**
     * mHandler is created during construction with the no-argument Handler constructor, so it
     * binds to this thread's Looper; construct on the UI thread, since its messages update views
     * and show dialogs.
     */
    public Upgrade(Context context, DownloadInfoListener listener){
    	mContext = context;
    	downloadInfoListener = listener;
    	try {
    		versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	updateQuit = false;
    	downloader = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    	lastDownloadId = getLong(mContext, DOWNLOAD_ID);
    }  
    
    /**
     * showIsNewVersion decides whether anything is posted when no newer version exists or the
     * fetch fails; showNewestVersionTip decides whether that outcome shows a toast. Each call
     * starts a new thread.
     */
    public void checkUpdateInfo(boolean showIsNewVersion, boolean showNewestVersionTip){
    	try {
    		this.showIsNewVersion = showIsNewVersion;
    		this.mNewestVersionTip = showNewestVersionTip;
    		checkIsNewVersionThread = new Thread(checkVersionRunnable);
    		checkIsNewVersionThread.start();
    	} catch (Exception e) {
    	}
    	
    }
    
    private Handler mHandler = new Handler() {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case DOWN_UPDATE:
    			progressBar.setProgress(msg.arg1);
    			percentTV.setText(msg.arg1+"%");
    			break;
    		// Cancelling first stops further progress ticks. installApk posts DOWN_ERROR itself if
    		// the file is missing or fails the signature check.
    		case DOWN_OVER:	
    			if(delayTimer != null)
    				delayTimer.cancel();
    			dialog.dismiss();
    			installApk();	
    			break;
    		case DOWN_ERROR:
                Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                break;
    		case HASNewVersion:
                showNoticeDialog();
                break;
    		case ISNewVersion:
    			if(mNewestVersionTip)
    				Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
    			updateQuit = true;
                break;
    		case NETERROR:
    			if(mNewestVersionTip)
    				Toast.makeText(mContext, "获取版本信息失败，请检查网络", Toast.LENGTH_SHORT).show();
    			updateQuit = true;
                break;
    		default:
    			break;
    		}
    	}
    };
    
    /**
     * A mandatory upgrade offers only the download button, and both dialogs are non-cancelable. In
     * the optional one, "later" just dismisses and sets updateQuit.
     */
    private void showNoticeDialog() {
    	if(!mMustUpgrade){
    		new AlertDialog.Builder(mContext)
    		.setTitle("版本更新")    		
    		.setPositiveButton("下载", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				showDownloadDialog();
    			}
    		})
    		.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				updateQuit = true;
    			}
    		}).setCancelable(false).setMessage("\n" + updateMsg).show();
    	}
    	else{
    		new AlertDialog.Builder(mContext)
    		.setTitle("版本更新")    		
    		.setPositiveButton("下载", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				showDownloadDialog();
    			}
    		}).setCancelable(false).setMessage(updateMsg).show();
    		
    	}
    }    
    
    /**
     * Expects JSON shaped {"data":{"Version":int,"URL":string,"Intro":string}}. Any exception,
     * from the network or a missing key, becomes NETERROR, posted only when showIsNewVersion is
     * set.
     */
    private Runnable checkVersionRunnable = new Runnable() {
    	
		@Override
		public void run() {	
			try {
				String resp = NetUtils.doGet(UPGRADE_URL);
				Log.e(TAG, resp);
				JSONObject jsonObject = new JSONObject(resp);
				JSONObject data = jsonObject.getJSONObject("data");
				int LastVersion = data.getInt("Version");
				apkUrl = data.getString("URL");
				updateMsg = data.getString("Intro");
				
				// Called on the worker thread, before the version comparison.
				if (downloadInfoListener != null) {
					downloadInfoListener.uploadInfo(LastVersion);
				}
				
				// Any intro text containing this marker makes the upgrade mandatory.
				mMustUpgrade = updateMsg.contains("必须升级");
				
				// With server Version 12 and installed 11 the notice is shown; with 11 and 11
				// ISNewVersion is posted only if showIsNewVersion.
				if(LastVersion > versionCode)
					mHandler.sendEmptyMessage(HASNewVersion);
				else{
					if(showIsNewVersion)
						mHandler.sendEmptyMessage(ISNewVersion);
				}

			} catch (Exception e) {
				if(showIsNewVersion)
					mHandler.sendEmptyMessage(NETERROR);
			}	
		}
	};
    
   	/**
   	 * The dialog and its progress views are built once and reused on later calls. Every call still
   	 * enqueues a new download and starts a new timer that polls immediately and then every 1000
   	 * ms.
   	 */
   	private void showDownloadDialog(){
		
		if(dialog == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.dlg_elupdate_progress, null);//加载自定义进度条
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			progressBar = (ProgressBar) v.findViewById(R.id.prg_elupdate);
			percentTV = (TextView) v.findViewById(R.id.tv_eluodate_num);

			builder.setCancelable(false);
			builder.setView(v); 											//写入布局容器			
			dialog = builder.show();
		} else {
			dialog.show();
		}
		
		downloadApk();
		delayTimer = new Timer();
		delayTimer.schedule(new DelayTask(), 0, 1000);
	}
	
    /**
     * Saves the file as APP_NAME in the app's external Downloads directory. The returned id is
     * written to preferences so DelayTask and queryDownloadedApk look up this download rather than
     * an older one.
     */
    private void downloadApk() {
		downUrl = apkUrl.trim();
		DownloadManager downloader = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl));
		request.setDestinationInExternalFilesDir(mContext,
				Environment.DIRECTORY_DOWNLOADS, APP_NAME);
		request.setTitle(mContext.getString(R.string.app_name) + "版本升级");
		request.setDescription("正在下载安装包，请稍候");
		request.setMimeType("application/vnd.android.package-archive");
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		request.allowScanningByMediaScanner();
		request.setVisibleInDownloadsUi(true);
		lastDownloadId = downloader.enqueue(request);
		putLong(mContext, DOWNLOAD_ID, lastDownloadId);
	}
    
    private void installApk(){
		File apkFile = queryDownloadedApk(mContext);
		if (apkFile == null || !isSignedAsInstalledApp(mContext, apkFile)) {
			mHandler.sendEmptyMessage(DOWN_ERROR);
			return;
		}
		Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
		openFileIntent.setDataAndType(
				Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		// Required because mContext need not be an Activity.
		openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(openFileIntent);
    }
    
    /**
     * True only when the archive parses, names this app's package, carries at least one signature,
     * and its signature array equals the installed one element by element in order. Any exception
     * yields false.
     */
    private static boolean isSignedAsInstalledApp(Context context, File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Returns a File only for the stored id and only if that download finished successfully with a
     * non-empty local URI; otherwise returns null, including when no id was stored (-1).
     */
    private static File queryDownloadedApk(Context context) {
        File targetApkFile = null;
		DownloadManager downloader = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		long downloadId = getLong(context, DOWNLOAD_ID);
        if (downloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloader.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    String uriString = cur
                            .getString(cur
                                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(uriString)) {
                        targetApkFile = new File(Uri.parse(uriString).getPath());
                    }
                }
                cur.close();
            }
        }
        return targetApkFile;
    }
    
	/**
	 * Returns -1 when the key is absent, which queryDownloadedApk treats as no download.
	 */
	public static long getLong(Context mContext, String key) {
		SharedPreferences preferences = mContext
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return preferences.getLong(key, -1);
	}

	/**
	 * commit() writes synchronously and returns whether the write succeeded.
	 */
	public static boolean putLong(Context mContext, String key, long value) {
		SharedPreferences preferences = mContext
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		return editor.commit();
	}
}
