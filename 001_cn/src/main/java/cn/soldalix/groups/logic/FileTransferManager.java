/*
 * Runs file downloads and multipart uploads over OkHttp and reports progress and results to
 * callers. startDownload wraps a TransferRequest in a Request and adds a Range header when a
 * partial file larger than 20 KB exists. It then runs a DownloadTask on a new thread or on the
 * calling thread; async tasks with a key stay in tasks until they finish. The upload methods build
 * a multipart body, optionally wrap it so progress flows through ProgressReporter, and run an
 * UploadTask on the shared executor, a new thread or the caller. Download progress goes to a
 * weakly held listener and, when broadcast is set, to every entry in progressListeners.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.http.MGOkHttpUtil;
import cn.soldalix.groups.logic.transport.http.OkHttpDownloadCallback;
import cn.soldalix.groups.logic.transport.http.OkHttpJsonCallback;
import cn.soldalix.groups.logic.transport.http.OkHttpUtil;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.Md5Util;
import cn.soldalix.groups.utils.SampleListener;
import cn.soldalix.groups.utils.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 文件管理器
 * */
public class FileTransferManager extends ContextHolder {

	/**
	 * Singleton set once by getInstance; volatile so the double-checked lock publishes a fully
	 * built object.
	 */
	private static volatile FileTransferManager instance;

	/**
	 * Async downloads by task key; written only under this object's lock, by startDownload and
	 * removeTask.
	 */
	private HashMap<String, Cancellable> tasks;

	/**
	 * Listeners for broadcast download progress, iterated by notifyProgress under the class lock.
	 */
	protected static final ArrayList<ProgressListener> progressListeners = new ArrayList<ProgressListener>();

	private ThreadPoolExecutor executor;

	private FileTransferManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's own
        // Context.
        super(context.getApplicationContext());
        tasks = new HashMap<String, Cancellable>();
        // Two core threads, at most 8, with an unbounded queue; ThreadPoolExecutor adds threads
        // past the core size only when the queue is full, so extra uploads wait in the queue.
        executor = new ThreadPoolExecutor(2, 8, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

	/**
	 * Only the first call's context is used; later calls return the existing instance whatever
	 * context they pass.
	 */
	public static FileTransferManager getInstance(Context context) {
		if (instance == null) {
			synchronized (FileTransferManager.class) {
				if (instance == null) {
					instance = new FileTransferManager(context);
				}
			}
		}
		return instance;
	}

	private static String toTempFileName(String filename) {
		// For example "/sdcard/a.mp3" becomes "/sdcard/a.mp3.mfedownload"; startDownload stores
		// this as the resume file path.
		return String.format("%s.mfedownload", filename);
	}

	public static String buildFileName(String url, String ext) {
		// Names a file by the Md5Util.md5Hex digest of the URL bytes, so the same URL always maps
		// to the same name. An ext of "mp3" appends ".mp3", while a null or empty ext appends
		// nothing.
		return String.format("%1$s%2$s", Md5Util.md5Hex(url.getBytes()), StringUtils.isEmpty(ext) ? "" : "." + ext);
	}

	/**
	 * Static synchronized, so the class stays locked while each listener runs; a listener that
	 * blocks delays every other broadcast.
	 */
	protected static synchronized void notifyProgress(Object tag, long sent, int size, long total) {
		for (ProgressListener listener : progressListeners) {
			listener.onProgress(tag, sent, size, total);
		}
	}

	/**
	 * 发送文件请求
	 * 
	 * @param request 下载请求
	 * @param requestId 请求ID
	 * @param progressListener 进度回调对象
	 * @param progressTag 进度标记
	 * @param broadcast 当前进度是否向整个应用广播
	 * @param resume 是否断点续传
	 * @param taskKey 任务Key
	 * @param listener 回调对象
	 * */
	public Cancellable downloadFile(TransferRequest request, int requestId, ProgressListener progressListener,
			Object progressTag, boolean broadcast, boolean resume, String taskKey, Response.ResponseListener listener) {
		// Always asynchronous; every other option is passed through to startDownload unchanged.
		return startDownload(request, requestId, progressListener, progressTag, broadcast, resume, taskKey, listener, true);
	}

	/**
	 * 发送文件请求
	 * 
	 * @param request 下载请求
	 * @param requestId 请求ID
	 * @param progressListener 进度回调对象
	 * @param progressTag 进度标记, 为"use_request_as_progress_key"时使用Request作为标记
	 * @param broadcast 当前进度是否向整个应用广播
	 * @param resume 是否断点续传
	 * @param taskKey 任务Key
	 * @param listener 回调对象
	 * @param async 是否异步运行
	 * */
	public Cancellable startDownload(TransferRequest request, int requestId,
			ProgressListener progressListener, Object progressTag, boolean broadcast, boolean resume, String taskKey,
			Response.ResponseListener listener, boolean async) {
		// The Request carries the ID and the TransferRequest back to the listener through
		// setRequestInfo.
		Request dataRequest = new Request();
		dataRequest.setRequestId(requestId);
		dataRequest.setData(request);

		// This special tag keys progress by the Request object created here, which callers could
		// not pass in themselves.
		if ("use_request_as_progress_key".equals(progressTag)) {
			progressTag = dataRequest;
		}

		// Resumable requests get fileHash set to localPath plus ".mfedownload", which the resume
		// check below reads.
		if (request.isResumable()) {
			request.setFileHash(toTempFileName(request.getLocalPath()));
		}

		Map<String, String> header = null;
		if (resume) {
			// 所有的文件续传目前由OkHttp实现
			String hashName = request.getFileHash();
			// Without a resume file path, the check falls back to the final local file itself.
			if (StringUtils.isEmpty(hashName)) {
				hashName = request.getLocalPath();
			}
			File tmpFile = new File(hashName);
			if (tmpFile.exists()) {
				long size = tmpFile.length();
				// Only files over 20 * 1024 = 20480 bytes resume. A 50000-byte file sends "Range:
				// bytes=50000-", while a 10000-byte file gets no header and downloads in full.
				if (size > 20 * 1024) {
					header = new HashMap<String, String>();
					header.put("Range", String.format("bytes=%d-", size));
				}
			}
		}

		// request.getKey() is used as the download URL; header stays null unless a Range was
		// added.
		DownloadTask dt = new DownloadTask(getContext().getApplicationContext(), dataRequest, listener,
				request.getKey(), "GET", progressListener, progressTag, broadcast, taskKey, header);
		// The TransferRequest keeps only weak references to the task, so holding the request does
		// not keep the task alive.
		request.setListener((SampleListener) dt);
		request.setTask(dt);
		// Async downloads each get a new thread rather than the executor.
		if (async) {
			synchronized (this) {
				new Thread(dt).start();
				if (taskKey != null) {
					// removeTask needs the same lock as this block, so a task cannot remove itself
					// before this put, even if it finishes at once.
					tasks.put(taskKey, dt);
				}
			}
		} else {
			// Thread.run() without start() runs the task on the calling thread and returns when it
			// is done; such tasks are never put in tasks.
			new Thread(dt).run();
		}

		return dt;
	}

	/**
	 * 发送文件请求
	 * 
	 * @param request 请求的内容
	 * @param tag 标记Tag
	 * @param onProgressListener 进度回调对象
	 * */
	public Cancellable downloadWithDefaults(TransferRequest request, ProgressListener onProgressListener,
			Object tag, Response.ResponseListener listener) {
		// Uses the fixed request ID 769, with no broadcast, no resume and no task key, so the task
		// is not tracked in tasks.
		return startDownload(request, 769, onProgressListener, tag, false, false, null, listener, true);
	}

	/**
	 * 发送附件到服务器, 使用默认配置
	 * 
	 * @param filePath 要发送的文件路径
	 * @param mediaName 上传时使用的文件名, 为null时使用文件本身的名字
	 * @param tag 在多任务中标识任务, 在onResult()方法的回调对象的getTag()方法中取出
	 * */
	public void uploadFile(String filePath, String mediaName, Object tag, int requestId, ProgressListener onProgressListener,
			Response.ResponseListener listener) {
		// The caller supplies the request ID; the upload runs on the executor with no extra form
		// fields.
		this.uploadFileWithOptions(filePath, mediaName, tag, requestId, onProgressListener, listener, true, false, null);
	}

	/**
	 * 发送附件到服务器
	 * 
	 * @param filePath 要发送的文件路径
	 * @param mediaName 上传时使用的文件名, 为null时使用文件本身的名字
	 * @param tag 在多任务中标识任务, 在onResult()方法的回调对象的getTag()方法中取出
	 * @param requestId 请求ID
	 * @param async 是否异步运行
	 * @param anotherThread 是否使用另外的线程运行
	 * */
	public void uploadFileWithOptions(String filePath, String mediaName, Object tag, int requestId, ProgressListener onProgressListener,
			Response.ResponseListener listener, boolean async, boolean anotherThread, HashMap<String, String> attachPart) {
		Request request = new Request();
		request.setRequestId(requestId);
		UploadParams upParams = new UploadParams();
		upParams.setFilePath(filePath);
		upParams.setTag(tag);
		request.setData(upParams);

		// 附加的表单字段和文件分别作为Part
		MultipartBody.Builder partBuilder = new MultipartBody.Builder("AaB03x");
		partBuilder.setType(MultipartBody.FORM);
		if (attachPart != null && !attachPart.isEmpty()) {
			for (Map.Entry<String, String> entry : attachPart.entrySet()) {
				partBuilder.addFormDataPart(entry.getKey(), entry.getValue());
			}
		}

		File file = new File(filePath);
		RequestBody partFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);
		// The progress wrapper is added only when a listener is given, and its total comes from
		// file.length().
		if (onProgressListener != null) {
			ProgressReporter reporter = new ProgressReporter(tag, file.length(), onProgressListener);
			partFile = new OkHttpUtil.ProgressiveRequestBody(partFile, reporter);
		}

		if (mediaName == null) {
			mediaName = file.getName();
		}

		Headers.Builder headerBuilder = new Headers.Builder();
		// The file name is percent-encoded with Uri.encode, so "my file.txt" is sent as
		// "my%20file.txt".
		headerBuilder.set("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"",
				Uri.encode(mediaName)));
		headerBuilder.set("Content-Transfer-Encoding", "binary");

		partBuilder.addPart(headerBuilder.build(), partFile);
		UploadTask ut = new UploadTask(request, listener, ServerUris.getUploadUrl(), "POST", partBuilder.build());
		// With async false the upload runs on the calling thread. Otherwise it goes to the
		// executor, or to a new thread when anotherThread is set and the pool reports 8 or more
		// threads.
		if (async) {
			if (anotherThread) {// 线程池已满时另外创建一个线程运行
				if (executor.getPoolSize() >= 8) {
					new Thread(ut).start();
				} else {
					executor.submit(ut);
				}
			} else {
				executor.submit(ut);
			}
		} else {
			ut.run();
		}
	}

	/**
	 * 通过使用默认配置, 发送附件到服务器
	 * 
	 * @param filePath 要发送的文件路径
	 * @param mediaName 上传时使用的文件名, 为null时使用文件本身的名字
	 * @param tag 在多任务中标识任务, 在onResult()方法的回调对象的getTag()方法中取出
	 * @param onProgressListener 进度回调接口
	 * @param listener  结果回调接口
	 * */
	public void uploadFileDefault(String filePath, String mediaName, Object tag,
			ProgressListener onProgressListener, Response.ResponseListener listener) {
		// Uses request ID 768 and runs asynchronously on the executor with no extra form fields.
		uploadFileWithOptions(filePath, mediaName, tag, 768, onProgressListener,
				listener, true, false, null);
	}


	/**
	 * 通过使用默认配置, 发送指定文件名的附件到服务器
	 *
	 * @param url 文件发送的地址
	 * @param filePath 要发送的文件路径
	 * @param tag 在多任务中标识任务, 在onResult()方法的回调对象的getTag()方法中取出
	 * @param onProgressListener 进度回调接口
	 * @param headers  附加的表单字段
	 * @param listener  结果回调接口
	 * */
	public void uploadNamedFileDefault(String url, String filePath, String mediaName, Object tag, HashMap<String, String> headers,
									   ProgressListener onProgressListener, Response.ResponseListener listener) {
			// Uses request ID 770; headers are sent as multipart form fields, not as HTTP headers.
			uploadNamedFile(url, filePath, mediaName, tag, 770, onProgressListener, listener, true, false, headers);
	}

	/**
	 * 发送指定文件名的附件到服务器
	 *
	 * @param url 文件发送的地址
	 * @param filePath 要发送的文件路径
	 * @param tag 在多任务中标识任务, 在onResult()方法的回调对象的getTag()方法中取出
	 * @param requestId 请求ID
	 * @param async 是否异步运行
	 * @param anotherThread 是否使用另外的线程运行
	 * */
	public void uploadNamedFile(String url, String filePath, String mediaName, Object tag, int requestId,
								ProgressListener onProgressListener, Response.ResponseListener listener,
								boolean async, boolean anotherThread, HashMap<String, String> attachPart) {
		// Follows the same steps as uploadFileWithOptions, except that the target URL comes from
		// ServerUris.buildUploadUrl(url).
		Request request = new Request();
		request.setRequestId(requestId);
		UploadParams upParams = new UploadParams();
		upParams.setFilePath(filePath);
		upParams.setTag(tag);
		request.setData(upParams);

		// 附加的表单字段和文件分别作为Part
		MultipartBody.Builder partBuilder = new MultipartBody.Builder("AaB03x");
		partBuilder.setType(MultipartBody.FORM);
		if (attachPart != null && !attachPart.isEmpty()) {
			for (Map.Entry<String, String> entry : attachPart.entrySet()) {
				partBuilder.addFormDataPart(entry.getKey(), entry.getValue());
			}
		}

		File file = new File(filePath);
		RequestBody partFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);
		if (onProgressListener != null) {
			ProgressReporter reporter = new ProgressReporter(tag, file.length(), onProgressListener);
			partFile = new OkHttpUtil.ProgressiveRequestBody(partFile, reporter);
		}

		if (mediaName == null) {
			mediaName = file.getName();
		}

		Headers.Builder headerBuilder = new Headers.Builder();
		headerBuilder.set("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"",
				Uri.encode(mediaName)));
		headerBuilder.set("Content-Transfer-Encoding", "binary");

		partBuilder.addPart(headerBuilder.build(), partFile);
		UploadTask ut = new UploadTask(request, listener, ServerUris.buildUploadUrl(url), "POST", partBuilder.build());
		if (async) {
			if (anotherThread) {// 线程池已满时另外创建一个线程运行
				if (executor.getPoolSize() >= 8) {
					new Thread(ut).start();
				} else {
					executor.submit(ut);
				}
			} else {
				executor.submit(ut);
			}
		} else {
			ut.run();
		}
	}



	/**
	 * Executes one multipart upload and hands the parsed result to the listener; the class is
	 * static, so it does not hold the manager.
	 */
	private static class UploadTask implements Runnable {

		private final Request request;

		private Response.ResponseListener listener;
		private String url;
		private String method;
		private RequestBody body;

		public UploadTask(Request request, Response.ResponseListener listener, String url,
				String method, RequestBody body) {
			this.request = request;
			this.listener = listener;
			this.url = url;
			this.method = method;
			this.body = body;
		}

		@Override
		public void run() {
			// Stays 0 on most failures; -1 marks a host name that could not be resolved.
			int errorCode = 0;
			Response response = null;
			Object responseData = null;

			okhttp3.Response okResponse = null;
			try {
				okResponse = MGOkHttpUtil.execute(url, method, null, false, body);
			} catch (Exception e) {
				if (e instanceof UnknownHostException) {// 域名解析异常
					errorCode = -1;
				}
				AppLogger.logError("FileManager", "UploadRunnable execute error", e);
			}

			if (okResponse != null) {
				try {
					// OkHttpJsonCallback parses the body into FileResponse, and its exec code
					// replaces errorCode. If onResponse throws, errorCode stays 0 and the data
					// stays null.
					OkHttpJsonCallback callback = new OkHttpJsonCallback(FileResponse.class);
					callback.onResponse(null, okResponse);
					errorCode = callback.getExecCode();
					responseData = callback.getData();
				} catch (Exception e) {
					AppLogger.logError("FileManager", "UploadRunnable onResponse error", e);
				}
			}
			// Without a listener, the result is discarded.
			if (listener == null) {
				return;
			}
			// The business code is errorCode, so the listener sees -1 for a DNS failure, 0 for
			// other failed calls, and the callback's exec code after a parsed response.
			response = new Response();
			response.setRequestInfo(request);
			response.setData(responseData);
			response.setBusinessCode(errorCode);
			listener.onResponse(response);
		}
	}

	/**
	 * Throttles upload progress: it sums the sampled chunk sizes and calls the listener only when
	 * the sum reaches 1/25 of the file size.
	 */
	private static class ProgressReporter implements SampleListener {
		private Object tag;
		private ProgressListener listener;
		private int bytesSent;
		private long totalBytes;
		private long reportThreshold;

		public ProgressReporter(Object tag, long totalBytes, ProgressListener listener) {
			this.tag = tag;
			this.totalBytes = totalBytes;
			this.listener = listener;

			// A 1,000,000-byte file gives a threshold of 40000, so about 25 reports. Files under
			// 25 bytes give 0 and report on every sample.
			this.reportThreshold = totalBytes / 25;
		}

		@Override
		public void onSample(long offset, int length, long total) {
			bytesSent += length;

			if (bytesSent >= reportThreshold) {
				// 每累计发送总大小的1/25才回调一次, 这样拉低频率
				listener.onProgress(tag, offset, length, totalBytes);
				bytesSent = 0;
			}
		}
	}

	/**
	 * Called by a finished DownloadTask with its cache key; removing a key that is absent does
	 * nothing.
	 */
	private synchronized void removeTask(String taskKey) {
		tasks.remove(taskKey);
	}

	/**
	 * A non-static inner class, so it can call removeTask. It runs the HTTP GET, passes progress
	 * on, updates the content provider on success and reports a StatusResponse.
	 */
	private class DownloadTask implements Runnable, SampleListener, Cancellable {

		private Context context;
		private Request request;
		private Response.ResponseListener listener;
		/**
		 * Weak, so a running download does not keep the progress listener reachable; progress
		 * callbacks stop once the listener is collected.
		 */
		private WeakReference<ProgressListener> progressListenerRef;
		private String url;
		private Object tag;
		private boolean broadcast;
		private String method;
		private Map<String, String> headers;
		/**
		 * Holds the same value as taskKey; a non-null value means the task removes itself from
		 * tasks when it ends.
		 */
		private String cacheKey;
		/**
		 * Volatile so a change made on another thread is seen; run checks it only before the
		 * request starts.
		 */
		private volatile boolean cancelled;

		public DownloadTask(Context context, Request request, Response.ResponseListener listener, String url, String method,
				ProgressListener progressListener, Object progressTag, boolean broadcast, String cacheKey,
				Map<String, String> headers) {
			this.context = context;
			this.request = request;
			this.listener = listener;
			this.url = url;
			this.method = method;
			if (progressListener != null) {
				progressListenerRef = new WeakReference<ProgressListener>(progressListener);
			}
			this.tag = progressTag;
			this.broadcast = broadcast;
			this.cacheKey = cacheKey;
			this.headers = headers;
		}

		private void updateDownloadRecord(int errorCode) {
			if (errorCode != 2) {
				// 只在下载成功时更新记录
				return;
			}
			// The request data is always the TransferRequest set in startDownload.
			TransferRequest t = (TransferRequest) request.getData();
			Uri u = t.getUri();// 是哪个表的Uri

			if (u == null) {
				// 未知的表, 不更新数据库记录
				return;
			}

			String serverId = t.getServerId();
			long localId = t.getId();
			if (localId <= 0 && StringUtils.isEmpty(serverId)) {
				// 没有指定记录, 不更新数据库记录
				return;
			}

			// Marks the row with the local path in lUri and 100 in ls.
			ContentValues values = new ContentValues(1);
			values.put("lUri", t.getLocalPath());
			values.put("ls", 100);

			int count = 0;
			ContentResolver cr = context.getContentResolver();
			// 如果指定了localId
			if (localId > 0) {
				// update returns the number of rows changed, and that count decides whether the
				// server ID fallback runs.
				count = cr.update(u, values, "_id=?", new String[] { String.valueOf(localId) });
			}

			// For localId 0 and serverId "abc", only the aId/userId update runs.
			if (count < 1 && !StringUtils.isEmpty(serverId)) {
				// localId更新失败或者未指定localId, 但指定了serverId
				cr.update(u, values, "aId=? AND userId=?", new String[] { serverId, t.getUserId() });
			}
		}

		@Override
		public void onSample(long offset, int length, long total) {
			// Forwards to the caller's listener if it is still alive, then to all broadcast
			// listeners when broadcast is set.
			if (progressListenerRef != null) {
				ProgressListener listener = progressListenerRef.get();
				if (listener != null) {
					listener.onProgress(tag, offset, length, total);
				}
			}
			if (broadcast) {
				notifyProgress(tag, offset, length, total);
			}
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void run() {
			// A task cancelled before it starts does nothing: no callback, no record update and no
			// removal from tasks.
			if (isCancelled()) {
				return;
			}

			int errorCode = 0;
			okhttp3.Response okResponse = null;
			try {
				// headers holds the Range header from startDownload, or is null.
				okResponse = MGOkHttpUtil.execute(url, method, headers, false, null);
			} catch (Exception e) {
				if (e instanceof UnknownHostException) {// 域名解析异常
					errorCode = -1;
				}
				AppLogger.logError("FileManager", "DownloadRunnable execute error", e);
			}

			if (okResponse != null) {
				try {
					// OkHttpDownloadCallback handles the body for the TransferRequest and supplies
					// the status code.
					OkHttpDownloadCallback callback = new OkHttpDownloadCallback((TransferRequest) request.getData());
					callback.onResponse(null, okResponse);
					errorCode = callback.getExecCode();
				} catch (Exception e) {
					AppLogger.logError("FileManager", "DownloadRunnable onResponse error", e);
				}
			}

			// With no listener, only the record update and the task removal happen;
			// updateDownloadRecord acts on code 2 alone.
			if (listener == null) {
				// 更新下载记录
				updateDownloadRecord(errorCode);
				if (cacheKey != null) {
					removeTask(cacheKey);
				}
				return;
			}
			// StatusResponse carries the status code and the raw OkHttp response, not parsed data.
			StatusResponse sr = new StatusResponse();
			sr.setRequestInfo(request);

			// 更新下载状态
			sr.setStatusCode(errorCode);
			sr.setData(okResponse);
			String msg = null;
			switch (errorCode) {
			case 3:
			// Code 3 also reaches updateDownloadRecord, which returns at once for anything but 2.
			case 2:
				// 更新下载进度相关记录
				updateDownloadRecord(errorCode);
				break;
			default:
				if (okResponse != null) {
					okResponse.code();
				}
				// Codes -1, -2, -3 and -5 leave the message null, and -4 gets the timeout string.
				// Every other code, including 0 from a failed call, gets the generic failure
				// string.
				switch (errorCode) {
				case -1:// 域名解析异常
				case -2:
				case -3:
				case -5:
					break;
				case -4:
					msg = context.getString(R.string.network_timeout);
					break;
				default:
					msg = context.getString(R.string.action_failed);
					break;
				}
				break;
			}
			sr.setMessage(msg);
			// The task is removed only after the listener returns, so it stays in tasks during the
			// callback.
			listener.onResponse(sr);
			if (cacheKey != null) {
				removeTask(cacheKey);
			}
		}
	}

	/**
	 * 文件上传参数
	 * */
	public static class UploadParams {
		/**  文件绝对路径*/
		private String filePath;

		/** 标签 */
		private Object tag;

		public Object getTag() {
			return tag;
		}

		public void setTag(Object tag) {
			this.tag = tag;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public String getFilePath() {
			return filePath;
		}
	}

	/**
	 * Describes one download: key is the URL fetched and localPath the target. On success, uri
	 * together with id, or with serverId and userId, picks the row to update.
	 */
	public static class TransferRequest {

		/** 下载的键, URL */
		private String key;

		/** 文件在手机上的位置(文件绝对路径) */
		private String localPath;

		/** 文件断点续传所使用的临时文件路径 */
		private String fileHash;

		/** 要更新的记录的Local ID */
		private long id;

		/** 要更新的记录的Server ID */
		private String serverId;

		/** 用户ID */
		private String userId;

		/** 下载进度的回调对象 */
		private WeakReference<SampleListener> listener;

		/**
		 * Weak references set by startDownload, so a stored request does not keep its task alive;
		 * getTask returns null before they are set or after collection.
		 */
		private WeakReference<Cancellable> task;

		/** 文件大小 */
		private long size;

		/** 要更新记录的表的Uri */
		private Uri uri;

		/** 是否可以断点续传 */
		private boolean resumable;

		private Object payload;

		/**
		 * Private, so only the enclosing manager sets the resume path.
		 */
		private void setFileHash(String fileHash) {
			this.fileHash = fileHash;
		}

		public Object getPayload() {
			return payload;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public void setUri(Uri uri) {
			this.uri = uri;
		}

		public void setTask(Cancellable task) {
			this.task = new WeakReference<Cancellable>(task);
		}

		public void setListener(SampleListener listener) {
			this.listener = new WeakReference<SampleListener>(listener);
		}

		public void setPayload(Object payload) {
			this.payload = payload;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setResumable(boolean resumable) {
			this.resumable = resumable;
		}

		public Cancellable getTask() {
			return task != null ? task.get() : null;
		}

		public void setLocalPath(String local) {
			this.localPath = local;
		}

		public String getKey() {
			return key;
		}

		public void setServerId(String serverId) {
			this.serverId = serverId;
		}

		public final String getFileHash() {
			return fileHash;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public long getSize() {
			return size;
		}

		public SampleListener getListener() {
			return listener != null ? listener.get() : null;
		}

		public String getLocalPath() {
			return localPath;
		}

		public String getServerId() {
			return serverId;
		}

		public long getId() {
			return id;
		}

		public Uri getUri() {
			return uri;
		}

		public String getUserId() {
			return userId;
		}

		public boolean isResumable() {
			return resumable;
		}
	}

	/**
	 * Receives the tag given with the request, the offset and chunk length from the latest sample,
	 * and the total size.
	 */
	public interface ProgressListener {
		void onProgress(Object tag, long offset, int length, long total);
	}

	/**
	 * Download result; statusCode holds the code from OkHttpDownloadCallback, or -1 or 0 when the
	 * request itself failed.
	 */
	public static class StatusResponse extends Response {
		private int statusCode;

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int mStatusCode) {
			this.statusCode = mStatusCode;
		}
	}
}
