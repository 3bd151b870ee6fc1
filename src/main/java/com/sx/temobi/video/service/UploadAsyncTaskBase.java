/*
 * Uploads one local file to a server over a raw TCP socket on its own thread, resuming partial
 * uploads and retrying failures. execute starts a thread that runs onPreExecute, doInBackground
 * and onPostExecute in turn. doInBackground asks the HTTP API for an upload id when none was
 * given, then calls socketUploadData until it succeeds, is cancelled or runs out of retries. The
 * socket exchange sends a fixed 72-byte header, reads back the byte offset the server already
 * holds and streams the file from there. Subclasses receive the new id, progress offsets and the
 * final result through the abstract hooks.
 */
package com.sx.temobi.video.service;

import android.content.Context;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.sx.temobi.video.db.Const;
import com.sx.temobi.video.utils.NetUtils;
import com.sx.temobi.video.utils.PrefUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UploadAsyncTaskBase {
	
	private static final String TAG = UploadAsyncTaskBase.class
			.getSimpleName();
	
	/**
	 * Bounds failed attempts in a row: the loop test errorCount++ <= 3 lets attempts run with
	 * errorCount 1 to 4, so there are at most four tries before giving up.
	 */
	private static final int ERROR_RETRY_COUNT = 3;
	
	protected final Context mContext;
	
	protected final String userId; 
	
	protected final long fileLength;
	
	/**
	 * Reset to 0 whenever a chunk is written, so the retry budget counts only attempts that made
	 * no progress.
	 */
	protected int errorCount = 0;
	
	private Thread _runThread;
	
	private String uploadId = null;
	protected final String fileName;

	private AtomicBoolean _cancelled = new AtomicBoolean(false);
	
	private long _transBegin = System.currentTimeMillis();
	
	private int _transBytes = 0;
	
	private int _uploadSpeed = 0;	
	
	public UploadAsyncTaskBase(Context mContext, String uploadId, String fileName){
		this.mContext = mContext;
		this.userId = PrefUtils.getUserId(mContext);
		this.uploadId = uploadId;
		this.fileName = fileName;
		this.fileLength = new File(fileName).length();
	}
	
	/**
	 * 取消任务
	 */
	public void cancel(){
		_cancelled.set(true);
	}
	
	/**
	 * 判断任务是否取消
	 * @return
	 */
	protected boolean isCancelled() {
		return _cancelled.get();
	}
	
	/**
	 * 执行上传
	 */
	public void execute(){
		// Each hook is wrapped separately, so a throwing doInBackground still reaches
		// onPostExecute, with result left false.
		_runThread = new Thread(new Runnable(){
			@Override
			public void run() {
				boolean result = false;
		        try {
		        	onPreExecute();
		        } catch (Exception e){
		        	e.printStackTrace();
		        }
		        try {
		        	result = doInBackground();	
		        } catch (Exception e){
		        	e.printStackTrace();
		        }
		        try {
		        	onPostExecute(result);
		        } catch (Exception e){
		        	e.printStackTrace();
		        }
			}
		});
		_runThread.start();
	}
	
	/**
	 * 等待上传任务结束
	 */
	public void waitFor(){
		try {
			// execute must have run first, since _runThread is set only there.
			_runThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	protected Context getContext(){
		return this.mContext;
	}

	abstract protected void onPreExecute();

	abstract protected void onPostExecute(Boolean result);
	
	abstract protected void onUploadId(String id);
	
	abstract protected void onProgressUpdate(int length);
	
	
	
	protected Boolean doInBackground() {
		boolean _succeeded = false;
		
		errorCount = 0;
		
		while (!isCancelled() && errorCount++ <= ERROR_RETRY_COUNT && !_succeeded) {
			_succeeded = false;
			
			if (errorCount > 1){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}

			// An id obtained here is kept for later attempts and reported through onUploadId. A
			// JSON failure leaves it empty, so that pass skips the socket and uses up one retry.
			if (StringUtils.isEmpty(uploadId)) {
				try {
					String getUploadIdParams = new JSONObject().put(
							"UserKey", PrefUtils.getUserKey(mContext)).put(
							"Length", fileLength).toString();
					
					uploadId = new JSONObject(NetUtils.post_json(Const.API_URL + "upload_id",
							getUploadIdParams)).getString("UploadId");
					
					if (!StringUtils.isEmpty(uploadId))
						onUploadId(uploadId);
				} catch (JSONException e){
				}
			}
			try {
				if (!StringUtils.isEmpty(uploadId)) {
					_succeeded = socketUploadData(userId, uploadId, fileName);
					Thread.sleep(1000);
				}

			} catch (Exception e) {
				Log.e(TAG, "upload exception");
				e.printStackTrace();
			}
		}
		return _succeeded;
	}
	
	public int uploadSpeed(){
		return this._uploadSpeed;
	}
	
	
	/**
	 * Reports the bytes sent in the latest window of just over a second. For example, 40 chunks of
	 * 8192 bytes within 1.01 s give 327680.
	 */
	private void computeSpeed(int len){
		_transBytes += len;
		long current = System.currentTimeMillis();
		if (_transBegin + 1000 < current){
			_uploadSpeed = _transBytes;
			_transBegin = current;
			_transBytes = 0;
		}
	}
	
	/**
	 * Builds 72 bytes, big-endian by ByteBuffer default: 2 for the magic, 2 for the version, 4 for
	 * the length and 32 for each id, so both ids must be exactly 32 characters.
	 */
	private static byte[] upload_header(String UserId, String UploadId, long length) throws Exception {
		if (UserId == null || UserId.length() != 32 || UploadId == null || UploadId.length() != 32){
			throw new Exception("用户ID或上传ID不正确");
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(72);		
		buffer.put("TM".getBytes());
		buffer.putShort((short)1); // Version
		buffer.putInt((int)length);
		buffer.put(UserId.getBytes());
		buffer.put(UploadId.getBytes());
		return buffer.array();
	}
	
	private boolean socketUploadData(String UserId, String UploadId, String fileName) throws Exception{
		Socket socket = new Socket("upload.example", 9100);
		int offset = 0;
		try {
			DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());
			DataInputStream inStream = new DataInputStream(socket.getInputStream());
			
			outStream.write(upload_header(UserId, UploadId, fileLength));

			// The server answers with the offset it already holds, so an interrupted upload
			// resumes there. An offset at or past the end sends nothing.
			offset = inStream.readInt(); // Offset

			if (offset < fileLength) {
				int buffer_size = 1024; // 普通2G/3G网络,1k
				if (NetUtils.isWifiAvailable(mContext)) {
					buffer_size = 8192; // WIFI下8k
				}
				byte[] buffer = new byte[buffer_size];
				FileInputStream readFileStream = new FileInputStream(fileName);
				try {
					readFileStream.skip(offset);

					onProgressUpdate(offset);
					// Cancelling stops the stream early, which leaves offset short of fileLength,
					// so the method returns false.
					while (readFileStream.available() > 0 && !isCancelled()) {
						int len = readFileStream.read(buffer);
						outStream.write(buffer, 0, len);

						offset += len;
						errorCount = 0; // 有读写数据，则说明连接没有断开，因此清空连接次数
						this.computeSpeed(len);
						onProgressUpdate(offset);
					}
				} finally {
					readFileStream.close();
				}
			
				//account 上传成功 埋点
				if (offset == fileLength)
					StatService.onEvent(mContext, "UploadOver", "pass");
			}
		} finally {
			socket.close();
		}
		
		return (offset == fileLength);
	}
}
