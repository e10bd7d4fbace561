/*
 * Maintains one MQTT connection per signed-in user and turns broker traffic into app actions.
 * connect builds the paho client and options, subscribes on each connect, and arms a 45-second
 * watchdog. Network, screen and connection-loss events feed reconnect attempts through
 * ReconnectScheduler and a two-thread executor; the autoConnect and connecting flags, guarded by
 * connectLock, decide whether an attempt may start. System topics are handled at once. Other
 * payloads are appended to a per-user cache file and drained on the MQTT-Cache thread into
 * PushMessageDispatcher; a SharedPreferences byte offset records how far the file has been
 * consumed.
 */
package cn.soldalix.groups.logic.transport.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import app.mqtt.MqttManager2;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.PushMessageDispatcher;
import cn.soldalix.groups.logic.ReconnectScheduler;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UpdateAndLogUploader;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.BraceletMessageHandler;
import cn.soldalix.groups.utils.ExecutorProvider;
import cn.soldalix.groups.utils.GsonUtils;
import cn.soldalix.groups.utils.IoUtils;
import cn.soldalix.groups.utils.IotMessageHandler;
import cn.soldalix.groups.utils.NoopHelper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttManager implements Handler.Callback, org.eclipse.paho.client.mqttv3.MqttCallback {

	/**
	 * Set by sendConnect on the thread that performs the connect, so getCurrentToken returns a
	 * token only on a thread that has itself connected; every other thread sees null.
	 */
	protected static final ThreadLocal<ConnectToken> CURRENT_TOKEN = new ThreadLocal<ConnectToken>();

	/**
	 * Monitor shared by cache appends in messageArrived and by file compaction in restoreFromFile,
	 * so a record is never appended while the file is being deleted or swapped.
	 */
	protected static final Object PUBLISH_LOCK = UUID.randomUUID();

	private JsonParser jsonParser;
	private ExecutorService mExecutor;
	private CoreService.CallbackInvoker serviceListener;

	private HandlerThread pingThread;

	private Handler pingHandler;

	private PingSender pingReceiver;

	private int appVersionCode;

	private HandlerThread cacheThread;

	private CacheHandler cacheHandler;

	private PushMessageDispatcher offlineMessageHandler;

	/**
	 * User whose cache file is written and drained; cleared when disconnectClient releases
	 * resources. CacheHandler stops draining once this no longer matches the user it was started
	 * for.
	 */
	private String userId;

	private ConnectToken connectToken;

	private Context context;

	private org.eclipse.paho.client.mqttv3.MqttConnectOptions connectOptions;

	private org.eclipse.paho.client.mqttv3.MqttClient mqttClient;

	/**
	 * Created lazily by publish and emptied on connect and on a releasing disconnect.
	 */
	private SparseArray<PublishRequest> publishRequests;

	private MessageInterceptor messageInterceptor;

	private ReconnectScheduler reconnectScheduler;

	private ScreenOnReceiver screenReceiver;

	private NetworkChangeReceiver networkReceiver;

	/**
	 * Pairs with connectCondition: connectClient and handleConnectFailure signal it so the
	 * watchdog stops waiting, and reconnect paths hold it so only one attempt runs at a time.
	 */
	private ReentrantLock connectLock = new ReentrantLock();

	private Condition connectCondition = connectLock.newCondition();

	/**
	 * True while lost connections should be re-established; cleared by disconnect and
	 * sendLogoutMessage, set again by connect and scheduleReconnect.
	 */
	private AtomicBoolean autoConnect = new AtomicBoolean(false);

	/**
	 * True only while a connect or reconnect attempt is in flight; getConnectStatus reports it as
	 * 1 and reconnect refuses to start while it is set.
	 */
	private AtomicBoolean connecting = new AtomicBoolean(false);

	private int reconnectCount = 0;

	/**
	 * Submitted by connectClient before each connect. It waits up to 45 s for the attempt to
	 * signal; if the attempt is still flagged as connecting afterwards, it drops the client
	 * connection and hands over to the reconnect scheduler.
	 */
	@NonNull
	private Runnable reconnectWatchdog = new Runnable() {
		@Override
		public void run() {
			try {
				connectLock.lock();
				// await needs connectLock held and releases it while waiting. It waits only while an
				// attempt is still running, since the signal may already have been sent. An
				// interrupt only ends the wait early; the check below still runs.
				if (isConnecting()) {
					connectCondition.await(45L, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				// ignore
			} finally {
				connectLock.unlock();
			}
			// A signal from connectClient or handleConnectFailure clears connecting first, so a
			// finished attempt makes this check false and the watchdog ends without action.
			if (isConnecting()) {
				org.eclipse.paho.client.mqttv3.MqttClient client = MqttManager.this.mqttClient;
				if (client != null) {
					try {
						client.disconnect();
					} catch (MqttException e) {
						logError("MqttEvent", "disConnect error.", e);
					}
				}
                // autoConnect is forced on so the scheduled retry is not refused, and connecting
                // is cleared because reconnect returns early while it is set.
                autoConnect.set(true);
                connecting.set(false);
                cancelScheduledReconnect();
                scheduleReconnect(true);
				logDebug("MqttEvent", "after 45s mqtt is still  connecting ,we plan to reconnect it");
			}
		}
	};

	public MqttManager(Context context, ConnectListener listener, PushMessageDispatcher handler, CoreService.CallbackInvoker invoker) {
		this(context, listener, handler, invoker, "cn.soldalix.vbox.action.MQTT_PING");
	}

	/**
	 * Registers the ping receiver at once and keeps it until release; the MQTT client itself is
	 * not created until connect.
	 */
	public MqttManager(Context context, ConnectListener listener, PushMessageDispatcher handler, CoreService.CallbackInvoker invoker,
					   String pingActionName) {
		this.context = context;

		try {
			// Used only in the connect log line; if the lookup fails the code stays 0.
			appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		this.pingReceiver = new PingSender();
		context.registerReceiver(pingReceiver, new IntentFilter(pingActionName));

		this.offlineMessageHandler = handler;

		jsonParser = new JsonParser();
		this.serviceListener = invoker;
		// Two worker threads run the watchdog, reconnect tasks and off-thread disconnects; a
		// waiting watchdog can hold one of them for up to 45 s.
		mExecutor = ExecutorProvider.getInstance().newThreadPool(2);
	}

	/**
	 * Second connect attempt after an EOF-caused failure; it shares the monitor with connect, so
	 * it runs on the same call. Returns 100 when connected, and -3 when autoConnect is off or the
	 * retry fails, in which case handleConnectFailure has already scheduled further retries.
	 */
	private synchronized int retryConnectOnError(MqttException e) {
		logError("MqttEvent", String.format("Connect error cause connection lost. Retry by autoConnect: %s", autoConnect.get()), e);
		logDebug("MqttEvent", String.format("Connect error cause connection lost. Retry by autoConnect: %s", autoConnect.get()));
		if (autoConnect.get()) {
			try {
				connectClient();
				return 100;
			} catch (MqttException ex) {
				ex.getMessage();
				AppLogger.logError("MqttEvent", "Connect error.", ex);
				handleConnectFailure(false, ex);
			} catch (RuntimeException ex) {
				AppLogger.logError("MqttEvent", "Connect error.", ex);
				handleConnectFailure(false, ex);
			}
		}
		return -3;
	}

	/**
	 * Holds one int per user id: the byte offset in that user's cache file up to which records
	 * have been dispatched.
	 */
	private static SharedPreferences getCachePreferences(Context context) {
		return context.getSharedPreferences("mcache_index", Context.MODE_PRIVATE);
	}

	/**
	 * Reads consecutive records from the current position and returns them as a batch, or null
	 * when none was complete. Reading stops at a clean end of file, at a record whose payload is
	 * not fully present, or once payload bytes exceed 20 KB; currentIndex and skipped only feed
	 * the log.
	 */
	private CachedMessageBatch readMessagesFromStream(DataInputStream in, int currentIndex, int skipped, String userId) {
		CachedMessageBatch cachedMessageBatch = null;
		try {
			JsonParser jsonParser = this.jsonParser;
			ArrayList<CachedMessage> cachedMessages = null;
			byte[] buf = null;

			int totalPayloadLength = 0;
			for (;;) {
				// 读取topicName
				// 4 + 2 + utf length
				int packetLength;
				try {
					packetLength = in.readInt();
				} catch (EOFException ex) {
					// expected
					logDebug("MqttEvent", "restoreFromInputStream empty data");
					break;
				}
				// An EOF inside a record header is not caught by the inner catch; the outer
				// IOException catch logs it and the records read so far are still returned.
				String topicName = in.readUTF();
				// 读取payload
				// 4 + payload
				int payloadLen = in.readInt();

				Object start = currentIndex;
				Object end = skipped;
				Object topic = topicName;
				Object payload = payloadLen;
				logDebug("MqttEvent", "restoreFromInputStream skip: " + start + "-" + end
						+ ", topicNameLength: " + packetLength + ", topicName: " + topic
						+ ", payloadLength: " + payload);

				ByteArrayOutputStream baos = new ByteArrayOutputStream(payloadLen);
				if (buf == null) {
					// 2K
					buf = new byte[2 * 1024];
				}
				// Copies the payload in chunks of at most 2 KB; for a 5000-byte payload the reads
				// ask for 2048, 2048 and 904 bytes, assuming each read fills its request.
				int remaining = payloadLen;
				for (;;) {
					int l = remaining > buf.length ? buf.length : remaining;
					int ret = in.read(buf, 0, l);
					if (ret == -1) {
						break;
					}
					baos.write(buf, 0, ret);
					remaining -= ret;
					if (remaining < 1) {
						break;
					}
				}
				if (remaining > 0) {
					// Record not yet fully written; it is read again on the next drain.
					break;
				}
				byte[] payload2 = baos.toByteArray();
				IoUtils.closeQuietly(baos);

				// 解析出错时 element 为 null
				JsonElement element;
				InputStreamReader reader = null;
				try {
					reader = new InputStreamReader(new ByteArrayInputStream(payload2));
					element = jsonParser.parse(reader);
				} catch (Exception e) {
					AppLogger.logError("MqttEvent", "restoreFromInputStream parse error", e);
					element = null;
				} finally {
					IoUtils.closeQuietly(reader);
				}

				// 4 + 2 + topicName + 4 + payload
				int l = 4 + 2 + packetLength + 4 + payloadLen;

				totalPayloadLength += payloadLen;
				currentIndex += l;

				if (cachedMessageBatch == null) {
					cachedMessageBatch = new CachedMessageBatch();
				}

				if (cachedMessages == null) {
					cachedMessages = new ArrayList<CachedMessage>();
					cachedMessageBatch.setMessages(cachedMessages);
				}

				CachedMessage msg = new CachedMessage(topicName, payload2, l);
				msg.setElement(element);
				cachedMessages.add(msg);

				// Caps one batch at about 20 KB of payload; the record that crosses the limit is
				// kept, so a single 30 KB record still forms a batch of one.
				if (totalPayloadLength > 20 * 1024) {
					break;
				}
			}

		} catch (IOException e) {
			AppLogger.logError("MqttEvent", String.format(
					"restoreFromInputStream IOException. userId:%s", userId), e);
		}
		return cachedMessageBatch;
	}

	/**
	 * Joins type, type name, subtype, subtype name and extra info with commas, or returns
	 * "inactive" when there is no active network; used only in log messages.
	 */
	public static String describeNetwork(Context context, NetworkInfo ni) {
		StringBuilder sb = new StringBuilder();
		if (ni != null) {
			sb.append(ni.getType()).append(',')
					.append(StringUtils.nullToEmpty(ni.getTypeName())).append(',')
					.append(ni.getSubtype()).append(',')
					.append(StringUtils.nullToEmpty(ni.getSubtypeName())).append(',')
					.append(StringUtils.nullToEmpty(ni.getExtraInfo()));
		} else {
			sb.append("inactive");
		}
		return sb.toString();
	}

	/**
	 * For userId "42" this gives "push_42_cache", the file that appendToCacheFile writes and
	 * restoreFromFile reads.
	 */
	public static String getCacheFileName(String userId) {
		return String.format("push_%s_cache", userId);
	}

	/**
	 * Disconnects the given client and, whatever the outcome, clears the client and options fields
	 * so the next connect builds a new client. With releaseResources it also stops the cache
	 * drain, quits its thread and forgets the user.
	 */
	private void disconnectClient(org.eclipse.paho.client.mqttv3.MqttClient mqttClient, boolean releaseResources) {
        if (mqttClient == null) {
        	return;
		}
		logDebug("MqttEvent", "disConnect");
		try {
			mqttClient.disconnect();
		} catch (MqttException e) {
			logDebug("MqttEvent", "mqttclient == null:" + (MqttManager.this.mqttClient == null));
			logError("MqttEvent", "disConnect error.", e);
			logInfo("MqttEvent", "connection still alive ?" + isConnected());
		} finally {
			logDebug("MqttEvent", "disConnect return.");
			if (releaseResources) {
				if (cacheHandler != null) {
					cacheHandler.stop();
				}
				if (cacheThread != null) {
					cacheThread.quit();
					cacheThread = null;
				}
				if (publishRequests != null) {
					publishRequests.clear();
				}
				userId = null;
			}
			MqttManager.this.mqttClient = null;
            MqttManager.this.connectOptions = null;
		}
	}

	/**
	 * Ends a failed attempt: clearing connecting and signalling the condition lets the watchdog
	 * exit quietly. A retry is scheduled only while a client object still exists.
	 */
	private void handleConnectFailure(boolean reconnect, Exception e) {
		logError("MqttEvent", String.format("%s error. network:%s",
				reconnect ? "ReConnect" : "Connect", getCurrentNetworkDescription(context)), e);
		connecting.set(false);
		signalConnectWaiters();
		sendLocalBroadcast("cn.soldalix.vbox.action.MQTT_CONNECT_STATUS_CHANGED");

		if (mqttClient == null) {
			logDebug("MqttEvent", "ConnectException mMqttClient is null");
		} else {
			scheduleReconnect(true);
		}
	}

	/**
	 * Handles the "putoffline" message: it acts only when the connection's user is still the
	 * signed-in user, then logs out locally, stores and shows the server's text, and tells the
	 * service.
	 */
	private void handleKickOut(byte[] payload) {
		if (!StringUtils.isEqual(userId, UserInfo.getInstance().getUserId())) {
			logDebug("MqttEvent", "onKickOut received but current userId invalid.");
			return;
		}
		logDebug("MqttEvent", "onKickOut");
		// sendBroadcastSync runs local receivers before it returns, so they see the
		// ready-to-logout event before the session is torn down.
		broadcastReadyToLogout();
		// Uses disconnect(true), so the client disconnect itself runs on the executor rather than
		// on this messageArrived callback thread.
		disconnectAndClearSession();

		Message2 message = null;
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new ByteArrayInputStream(payload));
			message = GsonUtils.getGson().fromJson(reader, Message2.class);
		} catch (Exception e) {
			logError("MqttEvent", "onKickOut fromJson error", e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
		String msgStr = message != null ? message.getContent() : null;
		AppPreferences.setKickOutMessage(context, StringUtils.nullToEmpty(msgStr));
		NotificationHelper.getInstance(context).showKickOutNotification(msgStr);

		serviceListener.sendKickOutBroadcast(msgStr);

		logDebug("MqttEvent", "onKickOut finished");
	}

	/**
	 * Compacts the cache by copying everything after the first readCount bytes into
	 * "<userId>_cache_tmp" and renaming that over the cache file. Returns true only when the old
	 * file was deleted and the rename succeeded.
	 */
	private boolean resetCacheFile(Context context, final int readCount, String cacheFileName, SharedPreferences preferences, String userId) {
		long t = SystemClock.uptimeMillis();
		FileOutputStream fos = null;
		FileInputStream fin = null;
		try {
			fin = context.openFileInput(cacheFileName);
			fin.skip(readCount);
		} catch (IOException e) {
			AppLogger.logError("MqttEvent", "resetCacheFile reset error", e);
			IoUtils.closeQuietly(fin);
			return false;
		}
		// The offset is zeroed before copying because the new file starts at the first unread
		// record; restoreFromFile writes the old offset back when this method returns false.
		preferences.edit().putInt(userId, 0).commit();
		String tmpFileName = String.format("%s_cache_tmp", userId);
		long copyStart = SystemClock.uptimeMillis();
		try {
			fos = context.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
			byte[] buf = new byte[8 * 1024];
			int len;
			while ((len = fin.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
		} catch (IOException e) {
			AppLogger.logError("MqttEvent", "resetCacheFile error", e);
			return false;
		} finally {
			IoUtils.closeQuietly(fin);
			IoUtils.closeQuietly(fos);
		}
		long copyTime = SystemClock.uptimeMillis() - copyStart;

		File filesDir = context.getFilesDir();
		File tmpFile = new File(filesDir, tmpFileName);
		try {
			if (tmpFile.exists()) {
				File oldFile = new File(filesDir, getCacheFileName(userId));
				boolean deleted = oldFile.delete();
				if (deleted && tmpFile.renameTo(oldFile)) {
					final String msg = "resetCacheFile cost %dms, copyTime %dms";
					AppLogger.debug("MqttEvent", String.format(msg,
							(SystemClock.uptimeMillis() - t), copyTime));
					return true;
				}
			}
		} catch (Exception e) {
			AppLogger.logError("MqttEvent", "resetCacheFile renameFile error", e);
		}
		return false;
	}

	/**
	 * Appends one record to the user's cache file; callers hold PUBLISH_LOCK so compaction cannot
	 * swap the file mid-write. Returns false on an I/O error.
	 */
	private boolean appendToCacheFile(String topicName, byte[] payload) {
		FileOutputStream fos = null;
		try {
			long t = SystemClock.uptimeMillis();

			String cacheFileName = getCacheFileName(userId);
			File file = new File(context.getFilesDir(), cacheFileName);
			long oldSize = 0;
			if (file.exists()) {
				oldSize = file.length();
			}
			fos = context.openFileOutput(cacheFileName, Context.MODE_APPEND);
			DataOutputStream dos = new DataOutputStream(fos);
			// Record layout: int topic byte length, writeUTF topic (2-byte length plus bytes), int
			// payload length, payload; readMessagesFromStream parses the same layout and sizes
			// records from the first int.
			dos.writeInt(topicName.getBytes(StandardCharsets.UTF_8).length);
			dos.writeUTF(topicName);
			dos.writeInt(payload.length);
			dos.write(payload, 0, payload.length);
			dos.flush();
			t = SystemClock.uptimeMillis() - t;
			AppLogger.debug("MqttEvent", String.format(
					"saveToFile cost %dms, old:%d, topic:%s, len:%d", t, oldSize, topicName, payload.length));
		} catch (IOException e) {
			AppLogger.logError("MqttEvent", String.format("saveToFile IOException. topic:%s", topicName), e);
			return false;
		} finally {
			IoUtils.closeQuietly(fos);
		}
		return true;
	}

	public static String getCurrentNetworkDescription(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return describeNetwork(context, ni);
	}

	private void sendLocalBroadcast(String action) {
		Utility.sendBroadcastIntent(context, new Intent(action));
	}

	/**
	 * Only on Android N and later: 240 s between retries while offline, 30 s while online. The
	 * foreground check does not change the outcome. The scheduler is then restarted so the new
	 * interval applies.
	 */
	private void updateReconnectInterval(boolean networkOnline) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			boolean appRunningForeground = Utility.isAppInForeground(MGApp.getInstance().getApplicationContext());
			if ( (appRunningForeground && !networkOnline) || (!appRunningForeground && !networkOnline)) {
				ReconnectScheduler.reconnectInterval = 240;
			} else {
				ReconnectScheduler.reconnectInterval  = 30;
			}
			logDebug("MqttEvent", "appRunningForeground = " + appRunningForeground + ";  reconnect time " + ReconnectScheduler.reconnectInterval);
			cancelScheduledReconnect();
			scheduleReconnect(false);
		}
	}

	/**
	 * Drains one batch: skips to the stored offset, dispatches the next records, advances the
	 * offset, and compacts the file once enough has been consumed. Returns true only when at least
	 * one message was dispatched, which keeps CacheHandler looping.
	 */
	private boolean restoreFromFile(String userId) {
		FileInputStream input = null;
		DataInputStream in = null;
		try {
			long t = SystemClock.uptimeMillis();
			final String cacheFileName = getCacheFileName(userId);
			input = context.openFileInput(cacheFileName);
			in = new DataInputStream(input);
			SharedPreferences preferences = getCachePreferences(context);
			// A missing entry gives 0, so a new user reads from the start of the file; a missing
			// file ends in the FileNotFoundException catch and returns false.
			int currentIndex = preferences.getInt(userId, 0);
			int cacheSize = 0;
			if (currentIndex > 0) {
				// skip 到已处理数据的位置
				cacheSize = in.skipBytes(currentIndex);
			}
			CachedMessageBatch messages = readMessagesFromStream(in, currentIndex, cacheSize, userId);
			if (messages != null) {
				ArrayList<CachedMessage> messageList = messages.getMessages();
				if (messageList != null && !messageList.isEmpty()) {
					IoUtils.closeQuietly(in);
					long kt = SystemClock.uptimeMillis();
					// The offset is committed only after dispatch returns, so if the process dies
					// in between, the batch is read and dispatched again on the next drain.
					offlineMessageHandler.dispatchMessages(messageList, userId);
					for (CachedMessage msg : messageList) {
						// Sums record sizes, for example two records of 23 and 40 bytes move the
						// offset from 100 to 163.
						currentIndex += msg.getLength();
					}
					preferences.edit().putInt(userId, currentIndex).commit();
					int messageCount = messageList.size();
					String topics = null;
					if (messageCount == 1) {
						topics = messageList.get(0).getTopic();
					} else {
						StringBuilder sb = new StringBuilder();
						for (CachedMessage msg : messageList) {
							sb.append(msg.getTopic()).append(';');
						}
						sb.deleteCharAt(sb.length() - 1);
						topics = sb.toString();
					}
					t = SystemClock.uptimeMillis() - t;
					final String msg = "restoreFromFile toIndex: %d, cost %dms, handle cost: %dms, topics:%s";
					AppLogger.debug("MqttEvent", String.format(msg, currentIndex, t, SystemClock.uptimeMillis() - kt, topics));

					// At 5000 KB (5,120,000 bytes) or more the file is deleted, but only when the
					// offset equals the file length, so nothing unread is lost. Above 80 KB
					// (81,920 bytes) the unread tail is copied to a fresh file instead.
					if (currentIndex >= 5000 * 1024) {
						synchronized (PUBLISH_LOCK) {
							IoUtils.closeQuietly(in);
							File file = new File(context.getFilesDir(), cacheFileName);
							if (file.exists() && file.length() == currentIndex) {
								AppLogger.writeInfo("MqttEvent", String.format(
										"restoreFromFile deleteFile, size: %d", currentIndex));
								context.deleteFile(cacheFileName);
								preferences.edit().putInt(userId, 0).commit();
							}
						}
					} else if (currentIndex > 80 * 1024) {
						synchronized (PUBLISH_LOCK) {
							IoUtils.closeQuietly(in);
							// If compaction fails, the old offset is written back so the next
							// drain resumes after the records just dispatched.
							if (!resetCacheFile(context, currentIndex, cacheFileName, preferences, userId)) {
								preferences.edit().putInt(userId, currentIndex).commit();
							}
						}
					}
					return true;
				}
			}
		} catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {
			AppLogger.logError("MqttEvent", String.format("restoreFromFile IOException. userId:%s", userId), e);
		} finally {
			IoUtils.closeQuietly(in);
			IoUtils.closeQuietly(input);
		}
		return false;
	}

	/**
	 * Executor task that runs reconnectIfNeeded on a worker thread; used by connectionLost.
	 */
	private static class ReconnectTask implements Runnable {

		private MqttManager manager;

		public ReconnectTask(MqttManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			manager.reconnectIfNeeded();
		}
	}

	/**
	 * Starts one reconnect attempt if a client exists, no attempt is running and the client is not
	 * connected. With networkChange true it also requires an online network. Returns true only
	 * when connectClient completed; MqttException leads to handleConnectFailure and false, and a
	 * RuntimeException propagates after the finally block.
	 */
	private boolean reconnect(boolean networkChange) {
		logDebug("MqttEvent", "into reConnect");
		cancelScheduledReconnect();
		if (mqttClient == null) {
			logDebug("MqttEvent", "MqttClient is not initialized.");
			logDebug("MqttEvent", "MqttClient is not initialized.");
			return false;
		}
		if (connecting.get() || mqttClient.isConnected()) {
			logDebug("MqttEvent", "reConnect returned. Cause it's connecting or connected.");
			logDebug("MqttEvent", "reConnect returned. Cause it's connecting or connected.");
			return false;
		}
		if (networkChange && !isNetworkOnline()) {
			logDebug("MqttEvent", "reConnect returned. Cause network is unavailable.");
			logDebug("MqttEvent", "reConnect returned. Cause it's connecting or connected.");
			return false;
		}

		logDebug("MqttEvent", "reConnect");
		logDebug("MqttEvent", "reConnect");

		connecting.set(true);
		try {
			sendLocalBroadcast("cn.soldalix.vbox.action.MQTT_CONNECT_STATUS_CHANGED");
			// connectLock is reentrant, so a caller that already holds it, such as
			// reconnectIfNeeded, can take it again here.
			connectLock.lock();
			connectClient();
		} catch (MqttException e) {
			logError("MqttEvent", "ReConnect error.", e);
			handleConnectFailure(true, e);
			return false;
		} finally {
			connecting.set(false);
			logDebug("MqttEvent", "reConnect return.");
			connectLock.unlock();
		}
		return true;
	}

	/**
	 * Arms the ReconnectScheduler and turns autoConnect on even when it returns early. With
	 * networkChange true and no network nothing is scheduled; NetworkChangeReceiver starts the
	 * attempt when connectivity returns.
	 */
	private void scheduleReconnect(boolean networkChange) {
        autoConnect.set(true);
        logDebug("MqttEvent", "Start scheduleReConnect setting");
		if (!isNetworkOnline() && networkChange) {
			logDebug("MqttEvent", "scheduleReConnect isOnline:" + isNetworkOnline() + " isCheckNetWork:" + networkChange);
			return;
		}
		if (reconnectScheduler == null) {
			reconnectScheduler = new ReconnectScheduler(context, this);
		} else {
			// Cancelling before scheduling keeps at most one pending reconnect.
			reconnectScheduler.cancelReconnect();
		}
		reconnectScheduler.scheduleReconnect();
	}

	private void broadcastReadyToLogout() {
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(new Intent("cn.soldalix.vbox.action.MQTT_READY_TO_LOGOUT"));
	}

	/**
	 * Wakes a watchdog blocked in await; lock and unlock are needed because signalAll requires
	 * connectLock to be held.
	 */
	private void signalConnectWaiters() {
		connectLock.lock();
		connectCondition.signalAll();
		connectLock.unlock();
	}

	private void cancelScheduledReconnect() {
		if (reconnectScheduler != null) {
			reconnectScheduler.cancelReconnect();
		}
	}

	/**
	 * Runs one connect with the watchdog armed: the watchdog is submitted before the blocking
	 * connect so it can cut off a connect that hangs. The steps after sendConnect run only when it
	 * returns normally; on an exception the caller's failure handling clears connecting and
	 * signals.
	 */
	private void connectClient() throws MqttException {
		mExecutor.submit(reconnectWatchdog);
		sendConnect();
		NetworkInfo ni = getActiveNetworkInfo();
		logDebug("MqttEvent", String.format("connected[%s]. %d,%s", (userId != null ? userId : ""),
				appVersionCode, describeNetwork(context, ni)));
		connecting.set(false);
		sendLocalBroadcast("cn.soldalix.vbox.action.MQTT_CONNECT_STATUS_CHANGED");
		cancelScheduledReconnect();
		signalConnectWaiters();
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static ConnectToken getCurrentToken() {
		return CURRENT_TOKEN.get();
	}

	/**
	 * Online means an active network that is both available and connected; getConnectStatus,
	 * reconnect and the receivers all rely on this test.
	 */
	private boolean isNetworkOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isAvailable() && ni.isConnected();
	}

	/**
	 * Disconnects with resources released on the executor, then logs the user out and switches
	 * NoopHelper off.
	 */
	private void disconnectAndClearSession() {
		disconnect(true);

        // logout extra jobs
		UserManager.logout(context);
		NoopHelper.configure(context, false);
	}

	/**
	 * Coalesces pings: removing pending what-0 messages before sending leaves at most one queued.
	 * Nothing happens without a client or a ping handler.
	 */
	private void triggerPing() {
		if (mqttClient == null) {
            return;
		}
		if (pingHandler != null) {
			pingHandler.removeMessages(0);
			pingHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Registered once per manager; later connect calls reuse the receiver.
	 */
	private void registerConnectivityReceiver() {
		if (networkReceiver != null) {
			return;
		}
		logDebug("MqttEvent", "registerConnReceiver");
		networkReceiver = new NetworkChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		context.registerReceiver(networkReceiver, intentFilter);
	}

	/**
	 * Listens for screen-on and unlock so a dropped connection is retried when the device is used;
	 * registered at most once per manager.
	 */
	private void registerScreenReceiver() {
		if (screenReceiver != null) {
			return;
		}
		final IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		screenReceiver = new ScreenOnReceiver();
		context.registerReceiver(screenReceiver, screenFilter);
	}

	/**
	 * Connects with the stored options and subscribes at QoS 1. When connectOptions has been
	 * cleared by disconnectClient, it only logs and returns normally, so connectClient carries on
	 * with its success steps.
	 */
	private void sendConnect() throws MqttException {
		logDebug("MqttEvent", "sendConnect");
		long t = System.currentTimeMillis();
		CURRENT_TOKEN.set(connectToken);
        org.eclipse.paho.client.mqttv3.MqttConnectOptions options = connectOptions;
        String message;
        if (options == null) {
            message = "mMqttConnectOptions == null cancel connect()";
        } else {
            mqttClient.connect(options);
            // The broker subscribes nobody: the topics messageArrived handles are subscribed on
            // every connect (the session is clean), the client's own topics under its client id.
            String[] filters = {"sys/log/#", "sys/clientinfo/#", "sys/refresh/workattendance/#", "sys/bracelet/#",
                    "sys/internetOfThings/#", "sys/vbox/#", mqttClient.getClientId() + "/#"};
            mqttClient.subscribe(filters, new int[] {1, 1, 1, 1, 1, 1, 1});
            message = "connected. cost time :" + (System.currentTimeMillis() - t);
        }
        logDebug("MqttEvent", message);
	}

	/**
	 * Returns -3 for a missing client id, account or user id, -1 when the client cannot be
	 * created, -2 when offline, and 100 when connected; other failures give -3 and schedule
	 * retries. Offline and failed connects leave autoConnect on.
	 */
	public synchronized int connect(String serverUri, String clientId, String account, String tokenId, String userId) {
        if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(account) || StringUtils.isEmpty(userId)) {
            return -3;
        }
		logDebug("MqttEvent", " start connect");
		logDebug("MqttEvent", String.format(" start connect[%s]", serverUri));
		// A change of user stops the old drain and drops its thread, so a new MQTT-Cache thread is
		// created below for the new user's file.
		if (!StringUtils.isEqual(userId, this.userId)) {
			if (cacheHandler != null) {
				cacheHandler.stop();
			}
			if (cacheThread != null) {
				cacheThread.quit();
				cacheThread = null;
			}
		}
		if (publishRequests != null) {
			publishRequests.clear();
		}

		this.userId = userId;

		connectToken = new ConnectToken();
		connectToken.setAccount(account);
		connectToken.setTokenId(tokenId);

        registerConnectivityReceiver();
        registerScreenReceiver();

		logDebug("MqttEvent", "connect user***");

		try {
			// An existing client is reused, so serverUri and clientId passed on later calls take
			// effect only after disconnectClient has cleared the client.
			if (mqttClient == null) {
				mqttClient = new TimedMqttClient(serverUri, clientId, new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
				mqttClient.setTimeToWait(4000L);// 4s
				logDebug("MqttEvent", "createMqttClient success. " + mqttClient.toString());
			}

			connectOptions = new org.eclipse.paho.client.mqttv3.MqttConnectOptions();
			connectOptions.setCleanSession(true);
			connectOptions.setMqttVersion(3);
			connectOptions.setUserName(account);
			// tokenId must not be null here, since toCharArray is called on it and this try
			// catches only MqttException.
			connectOptions.setPassword(tokenId.toCharArray());

			// Keep-alive and connection timeout are both 40 s, below the watchdog's 45 s, so
			// paho's own timeout normally ends a stuck connect first.
			connectOptions.setKeepAliveInterval(40);
			connectOptions.setConnectionTimeout(40);
			mqttClient.setCallback(this);
		} catch (MqttException e) {
			e.printStackTrace();
			logError("MqttEvent", "createMqttClient error.", e);
			logError("MqttEvent", "createMqttClient error.", e);
			mqttClient = null;
			return -1;
		}

		if (cacheThread == null) {
			cacheThread = new HandlerThread("MQTT-Cache");
			cacheThread.start();
			cacheHandler = new CacheHandler(cacheThread.getLooper());
		}

		// Drains messages cached by an earlier session; removing queued what-0 messages first
		// leaves a single pending drain.
		cacheHandler.removeMessages(0);
		cacheHandler.obtainMessage(0, this.userId).sendToTarget();

		autoConnect.set(true);

		// 连接前查询有网络
		final boolean online = isNetworkOnline();
		// Offline returns -2 but leaves autoConnect on, so a later network change may trigger
		// reconnect.
		if (!online) {
			logDebug("MqttEvent", "connect returned. Cause network is unavailable.");
			logDebug("MqttEvent", "connect returned. Cause network is unavailable.");
			sendLocalBroadcast("cn.soldalix.vbox.action.MQTT_CONNECT_STATUS_CHANGED");
			return -2;
		}

		connecting.set(true);
		sendLocalBroadcast("cn.soldalix.vbox.action.MQTT_CONNECT_STATUS_CHANGED");
		int result = -3;
		try {
			connectClient();
			result = 100;
		} catch (MqttException e) {
			// A failure caused by EOFException gets one immediate retry through
			// retryConnectOnError; any other failure goes straight to scheduled retries.
			if (e.getCause() instanceof EOFException) {
				result = retryConnectOnError(e);
			} else {
				AppLogger.logError("MqttEvent", "Connect error.", e);
				AppLogger.logError("MqttEvent", "Connect error.", e);
				handleConnectFailure(false, e);
			}
		} catch (RuntimeException e) {
			AppLogger.logError("MqttEvent", "Connect error.", e);
			AppLogger.logError("MqttEvent", "Connect error.", e);
			handleConnectFailure(false, e);
		} finally {
			connecting.set(false);
			logDebug("MqttEvent", "connect return.");
			logDebug("MqttEvent", "connect return.");
		}

		return result;
	}

	/**
	 * Unregisters every receiver, stops the ping thread and disconnects synchronously on the
	 * calling thread, releasing the cache thread as well.
	 */
	public void release() {
		if (pingReceiver != null) {
			context.unregisterReceiver(pingReceiver);
		}
		if (pingThread != null) {
			pingThread.quit();
		}
		if (networkReceiver != null) {
			context.unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
		if (screenReceiver != null) {
			context.unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		disconnect(false);
	}

	/**
	 * Given non-system messages before caching; returning true consumes the message, so it is
	 * neither cached nor treated as a kick-out.
	 */
	public interface MessageInterceptor {
		boolean intercept(MqttManager manager, String topicName, byte[] data, int qos, boolean retain);
	}

	public interface ConnectListener {
	}

	public interface PublishCallback {
	}

	public static class PublishRequest {
		public void setTopic(String topic) {
		}

		public void setToken(Object token) {
		}

		public void setCallback(PublishCallback callback) {
		}
	}

	/**
	 * One record read from the cache file: its topic, its full on-disk length (used to advance the
	 * offset) and the parsed JSON, which is null when parsing failed.
	 */
	public static class CachedMessage {
		private JsonElement element;
		private int length;
		private String topic;

		public CachedMessage(String topic, byte[] payload, int l) {
			this.topic = topic;
			this.length = l;
		}

		public int getLength() {
			return length;
		}

		public void setElement(JsonElement element) {
			this.element = element;
		}

		public JsonElement getElement() {
			return element;
		}

		public String getTopic() {
			return topic;
		}
	}

	/**
	 * Holds the list filled by readMessagesFromStream; the list is set only when the first
	 * complete record is read.
	 */
	static class CachedMessageBatch {
		private ArrayList<CachedMessage> cachedMessages;

		public void setMessages(ArrayList<CachedMessage> messages) {
			this.cachedMessages = messages;
		}

		public ArrayList<CachedMessage> getMessages() {
			return cachedMessages;
		}
	}

	private class ScreenOnReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean appRunningForeground = Utility.isAppInForeground(MGApp.getInstance().getApplicationContext());

			logDebug("MqttEvent", "ScreenOnReceiver" + intent.getAction());
			logDebug("MqttEvent", "appRunningForeground+" + appRunningForeground + "; isConnected()" + isConnected() + ";isOnline()" + isNetworkOnline());
			// Reconnects only when online and isConnected is false. The interval goes back to 30
			// s because the offline path may have raised it to 240 s.
			if (appRunningForeground && !isConnected() && isNetworkOnline() || isNetworkOnline() && !isConnected()) {
				 /* 确保没有重复schedule */
				cancelScheduledReconnect();
				ReconnectScheduler.reconnectInterval  = 30;
				scheduleReconnect(false);
			}
		}
	}

	private class NetworkChangeReceiver extends BroadcastReceiver {

		/**
		 * Starts a reconnect on the executor only when online, a client exists, it is disconnected
		 * and autoConnect is on. When offline or already connected it just broadcasts a status
		 * change; online with no client does nothing.
		 */
		private void handleNetworkChange(final boolean sleepFirst, final boolean networkOnline) {
			if (networkOnline && (mqttClient == null || !mqttClient.isConnected())) {
				if (mqttClient != null && !mqttClient.isConnected()) {
					if (autoConnect.get()) {
						mExecutor.execute(new Runnable() {
							@Override
							public void run() {
								if (sleepFirst) {
									SystemClock.sleep(200L);
								}
								// The Wi-Fi path passes false so reconnect skips its online check,
								// because the Wi-Fi event already reported CONNECTED; the 200 ms
								// sleep before it gives the network time to settle.
								reconnect(!sleepFirst);
							}
						});
					} else {
						logDebug("MqttEvent", "AutoConnect disabled.");
					}
				}
			} else {
				sendLocalBroadcast("cn.soldalix.vbox.action.MQTT_CONNECT_STATUS_CHANGED");
			}
		}

		/**
		 * Holds a partial wake lock while the event is examined. A Wi-Fi CONNECTED event is
		 * handled at once; every other event, including other Wi-Fi states, falls through to the
		 * general online check.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			PowerManager pm = (PowerManager) MqttManager.this.context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
			try {
				logInfo("MqttEvent", "network state changed.");
				wl.acquire();

				boolean causeByWifi = "android.net.wifi.STATE_CHANGE".equals(intent.getAction());
				if (causeByWifi) {
					NetworkInfo ni = intent.getParcelableExtra("networkInfo");
					if (ni != null) {
						if (ni.getState() == NetworkInfo.State.CONNECTED) {
							logDebug("MqttEvent", String.format(
									"wifi connected. mMqttClient == null ? %s;mMqttClient.isConnected() == %s; mAutoConnect == %s;",
									(mqttClient != null), (mqttClient != null && mqttClient.isConnected()), autoConnect));
							handleNetworkChange(true, true);
							return;
						}
					}
				}
				logDebug("MqttEvent", "network state changed.");
				final boolean online = isNetworkOnline();

				logDebug("MqttEvent", "network state changed. isOnline:" + online);
				logDebug("MqttEvent", String.format(
						"network changed. isOnline == %s; mMqttClient == null ? %s; mMqttClient.isConnected() == %s; mAutoConnect == %s;  causeByWifi == %s",
						online, (mqttClient != null),
						(mqttClient != null && mqttClient.isConnected()), autoConnect, causeByWifi));

				handleNetworkChange(false, online);
			} finally {
				wl.release();
			}
		}
	}

	/**
	 * Credentials of the current connection attempt, created on each connect; only the token id is
	 * kept.
	 */
	public class ConnectToken {
		private String tokenId;

		public void setAccount(String account) {
		}

		public String getTokenId() {
			return tokenId;
		}

		public void setTokenId(String tokenId) {
			this.tokenId = tokenId;
		}
	}

	/**
	 * Registered in the constructor for the ping action; each broadcast calls triggerPing.
	 */
	public class PingSender extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			triggerPing();
		}
	}

	/**
	 * Runs on the MQTT-Cache thread. Each what-0 message carries a user id, and handling drains
	 * that user's file batch by batch until restoreFromFile finds nothing, the handler is stopped,
	 * or the user changes.
	 */
	private class CacheHandler extends Handler {

		private boolean stopped;

		public CacheHandler(Looper looper) {
			super(looper);
		}

		public void stop() {
			stopped = true;
		}

		@Override
		public void handleMessage(Message msg) {
			String userId = (String) msg.obj;
			try {
				// Any exception ends this drain silently; the next message from connect or
				// messageArrived starts a new one.
				while (!stopped && StringUtils.isEqual(userId, MqttManager.this.userId)
						&& restoreFromFile(userId)) {
				}
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Routed through AppLogger.reportError rather than the debug or warning channels.
	 */
	public void logInfo(String tag, String message) {
		AppLogger.reportError(tag, message);
	}

	public void logError(String tag, String message, Throwable e) {
		AppLogger.logError(tag, message, e);
	}

	public void logDebug(String tag, String message) {
		AppLogger.debug(tag, message);
	}

	public void logWarn(String tag, String message) {
		AppLogger.logWarning(tag, message);
	}

	// MqttCallback

	@Override
	public void messageArrived(String topicName, MqttMessage message) {
		// Paho calls this on its callback thread; a partial wake lock keeps the device awake until
		// the message has been routed or cached.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
		wl.acquire();
		try {
			byte[] payload = message.getPayload();
			int qos = message.getQos();

			String log = String.format("Mqtt Message arrived(Topic:%s, Qos:%d, Message:%s)", topicName,
					qos, payload != null ? new String(payload) : "");
			logDebug("MqttEvent", log);

			if (StringUtils.isEmpty(topicName)) {
				logWarn("MqttEvent", "topicName is empty.");
				return;
			}
			AppLogger.writeInfo("MqttEvent", String.format("msgArrived topic:%s", topicName));
			// System topics are matched by prefix and handled directly; they never reach the
			// interceptor or the cache. For example "sys/log/1" uploads with type 1 and
			// "sys/log/0" with type 0.
			if (topicName.startsWith("sys/log")) {
				int type = topicName.startsWith("sys/log/1") ? 1 : 0;
				// sys/log/{1}
				new UpdateAndLogUploader(context).uploadLogFile(type);
				return;
			} else if (topicName.startsWith("sys/clientinfo")) {
				new UpdateAndLogUploader(context).uploadClientInfo();
				return;
			} else if (topicName.startsWith("sys/query")
					|| topicName.startsWith("sys/painter")) {
				return;
			} else if (topicName.startsWith("sys/refresh/workattendance")) {
				if (context != null) {
					Intent intent = new Intent("cn.soldalix.vbox.action.REFRESH_ATTENDANCE_TIME");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
				return;
			} else if (topicName.startsWith("sys/bracelet")) {
				if (context != null) {
					BraceletMessageHandler.receiveSyncMessage(context, payload);
				}
				return;
			} else if (topicName.startsWith("sys/internetOfThings")) {
				if (context != null) {
					IotMessageHandler.onMessageArrived(context, new String(payload));
				}
				return;
			} else if (topicName.startsWith("sys/vbox")) {
				MqttManager2.dispatchMessage(context, payload);
				return;
			}

			// retain is always passed as false to the interceptor, whatever flag the message had.
			if (messageInterceptor != null && messageInterceptor.intercept(this, topicName, payload, qos, false)) {
				return;
			}

			// Any topic containing "putoffline" is treated as a kick-out; all others are cached
			// (empty payloads are not written) and a drain is queued.
			if (!topicName.contains("putoffline")) {
				if (payload != null && payload.length > 0) {
					synchronized (PUBLISH_LOCK) {
						appendToCacheFile(topicName, payload);
					}
				}
				// A drain is queued even when nothing was written, so an empty message still
				// flushes records left in the file.
				cacheHandler.removeMessages(0);
				cacheHandler.obtainMessage(0, userId).sendToTarget();
			} else {
				handleKickOut(payload);
			}
		} finally {
			wl.release();
		}
	}

	@Override
	public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken d_) {

	}

	/**
	 * Offline: on Android N and later the retry interval is raised to 240 s and rescheduled, and
	 * the status is broadcast. Online with autoConnect on: a reconnect task is queued.
	 */
	@Override
	public void connectionLost(Throwable t) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
		wl.acquire();
		try {
			logDebug("MqttEvent", "Mqtt connection lost.");
			NetworkInfo ni = getActiveNetworkInfo();
			boolean networkOnline = (ni != null && ni.isAvailable() && ni.isConnected());
			logWarn("MqttEvent", String.format("connectionLost. network:%s", describeNetwork(context, ni)));
			if (!networkOnline) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					updateReconnectInterval(networkOnline);
				}
				sendLocalBroadcast("cn.soldalix.vbox.action.MQTT_CONNECT_STATUS_CHANGED");
			} else if (autoConnect.get()) {
				// On the executor: a loss that paho reports on its callback thread (a handler
				// threw) cannot connect from that thread, it waits until the time-to-wait ends.
				scheduleReconnectTask();
			} else {
				logDebug("MqttEvent", "AutoConnect disabled.");
			}
		} finally {
			wl.release();
		}
	}

	/**
	 * Reflects only the paho client's state; getConnectStatus also requires the network to be
	 * online.
	 */
	public boolean isConnected() {
		return mqttClient != null && mqttClient.isConnected();
	}

	public boolean isConnecting() {
		return this.connecting.get();
	}

    /**
     * Disables auto connect and disconnects the client; when clear is true the
     * disconnect runs on the executor.
     * */
	public void disconnect(boolean clear) {
		logDebug("MqttEvent", "disableConnect");
		ConnectToken token = getCurrentToken();
		if (token != null) {
			logDebug("MqttEvent", "tokenId+" + (token.getTokenId() != null ? "***" : "null"));
		}
		// Turned off before the disconnect so connectionLost and the receivers do not start a
		// reconnect for this deliberate drop.
		this.autoConnect.set(false);
		cancelScheduledReconnect();
		if (clear) {
			final org.eclipse.paho.client.mqttv3.MqttClient client = mqttClient;
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					disconnectClient(client, true);
				}
			});
		} else {
			disconnectClient(this.mqttClient, true);
		}
	}

	/**
	 * Entry point for scheduled retries: holding connectLock while checking the flags and calling
	 * reconnect stops two threads from both passing the checks and connecting at once.
	 */
	public void reconnectIfNeeded() {
		connectLock.lock();
		try {
			if (mqttClient != null) {
				logDebug("MqttEvent", "call reConnect mqttClient isConnected："
						+ mqttClient.isConnected()
						+ " mAutoConnect:" + autoConnect.get()
						+ " mConnecting:" + connecting.get());
			}

			if (mqttClient != null && !mqttClient.isConnected() && this.autoConnect.get() && !this.connecting.get()) {
				reconnect(true);
			}
		} finally {
			connectLock.unlock();
		}
	}

	/**
	 * Queues reconnectIfNeeded on the executor instead of running it on the caller's thread.
	 */
	public void scheduleReconnectTask() {
		mExecutor.execute(new ReconnectTask(this));
	}

    /**
     * autoConnect is turned off first so a connection loss after logout is not followed by a
     * reconnect. Publishes only when connected, at QoS 1 without retain, and returns whether the
     * publish call succeeded.
     */
    public boolean sendLogoutMessage() {
        setAutoConnect(false);
        boolean published = false;
        org.eclipse.paho.client.mqttv3.MqttClient mqttClient = this.mqttClient;
        if (mqttClient != null && mqttClient.isConnected()) {
            Message2 logout = new Message2();
            Utility.fillSenderInfo(logout);
            logout.setRefId(MessageManager.generateUuid());
            byte[] payload = logout.toJsonString().getBytes();
            published = publish("userlogout", payload,
                    logout.getRefId(), null, null);
        }
        return published;
    }

	/**
	 * Synchronized with connect, so it waits for a running connect to finish. Returns false when
	 * not connected or when paho throws; the PublishRequest built here carries topic, token and
	 * callback.
	 */
	public synchronized boolean publish(final String topicName, final byte[] payload, String description,
									int qos, boolean retained, Object token, PublishCallback callback) {
		final org.eclipse.paho.client.mqttv3.MqttClient mqttClient = this.mqttClient;
		if (mqttClient == null || !mqttClient.isConnected()) {
			AppLogger.debug("MqttEvent", String.format("publish returned. Cause it's not connected. topicName: %s", topicName));
			return false;
		}
		AppLogger.debug("MqttEvent", String.format("publish %s [%s]", topicName, description != null ? description : ""));
		try {
			long time = SystemClock.uptimeMillis();
			mqttClient.publish(topicName, payload, qos, retained);
			if (publishRequests == null) {
				publishRequests = new SparseArray<PublishRequest>();
			}

			PublishRequest request = new PublishRequest();
			request.setTopic(topicName);
			request.setToken(token);
			request.setCallback(callback);
			return true;
		} catch (Exception ex) {
			String logInfo = String.format("publish error, topicName: %s", topicName);
			AppLogger.logError("MqttEvent", logInfo, ex);
			return false;
		}

	}

	/**
	 * Default publish: QoS 1, not retained.
	 */
	public boolean publish(String topicName, byte[] payload, String description, Object token, PublishCallback callback) {
		return publish(topicName, payload, description, 1, false, token, callback);
	}

	/**
	 * Returns 2 when online and connected, 1 when online and an attempt is running, otherwise 0,
	 * so being offline reports 0 even if the client still reports connected.
	 */
	public int getConnectStatus() {
		org.eclipse.paho.client.mqttv3.MqttClient mqttClient = this.mqttClient;
		logDebug("MqttEvent", "getConnectStatus " + isNetworkOnline() + ","+
				(mqttClient != null && mqttClient.isConnected()) + "," + connecting.get());

		if (isNetworkOnline()) {
			if (mqttClient != null && mqttClient.isConnected()) {
				return 2;
			}
			if (connecting.get()) {
				return 1;
			}
		}
		return 0;
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect.set(autoConnect);
	}

	public int getReconnectCount() {
		return reconnectCount;
	}

	/**
	 * Consumes what-0 messages (the ping message triggerPing sends) and leaves all others to the
	 * handler.
	 */
	@Override
	public boolean handleMessage(Message message) {
		if (message.what == 0) {

			return true;
		}
		return false;
	}
}
