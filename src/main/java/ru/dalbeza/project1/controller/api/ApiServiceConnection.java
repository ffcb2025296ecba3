/*
 * Client side of a Messenger link to ApiService: it binds, sends request messages that each carry
 * a reply Messenger, and dispatches the service's replies to overridable hooks. doApiCall queues
 * calls while unbound, and the connection callback flushes that queue and then asks the service
 * for its pending calls. A local list of pending calls follows the service's start and finish
 * messages, matched with ApiCall.isSimilarTo. The binding callbacks and the reply Handler share
 * mBound and _messenger, and callServer shows the one-shot order of bind, call, unbind.
 */
package ru.dalbeza.project1.controller.api;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.controller.api.call.CancelCommand;
import ru.dalbeza.project1.controller.api.call.GetVehicles;
import ru.dalbeza.project1.controller.api.call.PostCommand;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.ui.object.access.LoadFriendListener;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.Utils;

public class ApiServiceConnection {
	/**
	 * Reply codes arrive in msg.what from the service; the request codes this class sends are the
	 * literal numbers passed to Message.obtain below.
	 */
	static final int MSG_OUT_SIGN_IN_SUCCESS = 2;
	static final int MSG_OUT_WRONG_PASSWORD = 1;
	static final int MSG_OUT_UNAUTHORIZED = 5;
	static final int MSG_OUT_VEHICLE_LOADED = 3;
	static final int MSG_OUT_FRIENDS_LOADED = 7;
	static final int MSG_OUT_DELETE_COMMAND = 8;
	static final int MSG_OUT_POST_COMMAND = 6;
	static final int MSG_OUT_CONNECTION_FAILED = 4;
	static final int MSG_OUT_CONNECTION_WAIT = 9;
	static final int MSG_OUT_SUCCESS = 0;
	static final int MSG_OUT_GEOZONES_LOADED = 12;
	static final int MSG_OUT_RULES_LOADED = 13;
	static final int MSG_OUT_POIS_LOADED = 16;
	static final int MSG_API_CALL_START = 14;
	static final int MSG_API_CALL_FINISH = 15;
	static final int MSG_OUT_SIM_ID_RECEIVING_ERROR = 10;
	static final int MSG_OUT_SIGN_UP_SUCCESS = 11;
	public static final int NEED_UPDATE_GROUPS = 1;

	final Context mContext;

	/**
	 * The service's Messenger, set on connect; while it is null, sendMessage silently drops
	 * messages.
	 */
	Messenger _messenger;
	/**
	 * True from onServiceConnected until unbind or disconnect; it gates both queuing in doApiCall
	 * and reply handling.
	 */
	boolean mBound;
	/**
	 * Lets unbindService release a bind that was requested but never connected.
	 */
	private boolean mBindRequested;
	/**
	 * Created once so every request carries the same replyTo.
	 */
	private Messenger mMessenger;
	/**
	 * Held weakly so this connection does not keep the listener alive; replies are skipped once it
	 * has been collected.
	 */
	private WeakReference<LoadFriendListener> mLoadFriendsListener;

	public Messenger getMessenger() {
		// Handler() with no arguments uses the looper of the thread that first calls this, so
		// replies are handled there.
		if (mMessenger == null)
			mMessenger = new Messenger(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Replies arriving after an unbind are dropped.
					if (!mBound) {
						return;
					}
					switch (msg.what) {
					case MSG_OUT_WRONG_PASSWORD: {
						onWrongPassword(msg);
						break;
					}
					case MSG_OUT_SIGN_IN_SUCCESS: {
						// Each field is copied only when its key is present, so missing keys keep
						// earlier Account values; valueOf throws IllegalArgumentException for a
						// name that is not a SignInMethod constant.
						if (msg.getData().containsKey("method"))
							Account.setSignInMethod(Account.SignInMethod.valueOf(msg.getData().getString("method")));
						if (msg.getData().containsKey("login"))
							Account.setLogin(msg.getData().getString("login"));
						if (msg.getData().containsKey("password"))
							Account.setPassword(msg.getData().getString("password"));
						if (msg.getData().containsKey("user_id"))
							Account.setUserId(msg.getData().getInt("user_id"));
						if (msg.getData().containsKey("user_rights"))
							Account.setRights(msg.getData().getStringArrayList("user_rights"));
						if (msg.getData().containsKey("vehicle_id"))
							Account.setVehicleId(msg.getData().getInt("vehicle_id"));
						if (msg.getData().containsKey("sim_id"))
							Account.setSimId(msg.getData().getString("sim_id"));
						// The hooks run after Account is updated, so they see the new values.
						onSignIn();
						App.getInstance().sendTaskForWorkmanager();
						break;
					}
					case MSG_OUT_VEHICLE_LOADED: {
						onVehiclesLoaded(msg);
						break;
					}
					case MSG_OUT_FRIENDS_LOADED: {
						if (mLoadFriendsListener == null)
							break;
						LoadFriendListener listener = mLoadFriendsListener.get();
						if (listener == null)
							break;
						listener.onFriendsLoaded(msg);
						break;
					}
					case MSG_OUT_DELETE_COMMAND: {
						// Reads the same "commands" key that deleteCommand writes.
						Command command = new Command((ContentValues) msg.getData().getParcelable("commands"));
						onCommandDeleted(msg, command);
						break;
					}
					case MSG_OUT_CONNECTION_FAILED: {
						onConnectionFailed(msg);
						break;
					}
					case MSG_OUT_CONNECTION_WAIT: {
						onConnectionWait(msg);
						break;
					}
					case MSG_OUT_UNAUTHORIZED: {
						onUnauthorized(msg);
						break;
					}
					case MSG_OUT_GEOZONES_LOADED: {
						onGeozonesLoaded(msg);
						break;
					}
					case MSG_OUT_POIS_LOADED: {
						onPOIsLoaded(msg);
						break;
					}
					case MSG_OUT_RULES_LOADED: {
						onRulesLoaded(msg);
						break;
					}
					case MSG_API_CALL_START: {
						ApiCall call = ApiCall.loadFrom(msg);
						registerPendingApiCall(call);
						onPendingApiCall(call);
						break;
					}
					case MSG_API_CALL_FINISH: {
						ApiCall call = ApiCall.loadFrom(msg);
						// Only the first similar entry is removed; the break also stops the
						// for-each before it would step past a removal and throw
						// ConcurrentModificationException.
						for (ApiCall pending : _pendingApiCalls)
							if (pending.isSimilarTo(call)) {
								_pendingApiCalls.remove(pending);
								break;
							}
						onApiCallFinish(call);
						break;
					}
					case MSG_OUT_SIM_ID_RECEIVING_ERROR: {
						simIdReceivingError(msg);
						break;
					}
					case MSG_OUT_SIGN_UP_SUCCESS: {
						Account.setTempSimId(msg.getData().getString("sim_id"));
						if (msg.getData().containsKey("login"))
							Account.setLogin(msg.getData().getString("login"));
						onSignUp();
						break;
					}
					default: {
						// Any reply code without a case here throws, so a new service reply needs
						// a case added.
						throw new IllegalStateException("Unacceptable message " + msg.what);
					}
					}
				}
			});
		return mMessenger;
	}

	/**
	 * A call already matched by isSimilarTo is not added again, so a call registered in doApiCall
	 * and then announced by the service start message is stored once.
	 */
	private void registerPendingApiCall(ApiCall call) {
		for (ApiCall existing : _pendingApiCalls)
			if (existing.isSimilarTo(call)) {
				return;
			}

		_pendingApiCalls.add(call);
	}

	public void setLoadFriendsListener(LoadFriendListener loadFriendsListener) {
		mLoadFriendsListener = new WeakReference<>(loadFriendsListener);
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service. We are communicating with the
			// service using a Messenger, so here we get a client-side
			// representation of that from the raw IBinder object.
			_messenger = new Messenger(service);
			// mBound must be true before the flush, or doApiCall would put each polled call back
			// into the queue and the loop would never end.
			mBound = true;
			Log.d(Utils.getMethodName(), "Attached to service with " + _waitingForBindingApiCalls.size() + " waiting items");
			while (_waitingForBindingApiCalls.size() != 0) {
				ApiCall call = _waitingForBindingApiCalls.poll();
				doApiCall(call);
			}
			// A null filter asks the service about all its pending calls.
			requestPendingApiCalls(null);
			// Runs last, so overrides such as the one in callServer find the queue already
			// flushed.
			ApiServiceConnection.this.onServiceConnected();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mBound = false;
			Log.d(Utils.getMethodName(), "Disconnected from service");
		}
	};
	private final List<ApiCall> _pendingApiCalls = new ArrayList<>();
	private final Queue<ApiCall> _waitingForBindingApiCalls = new LinkedList<>();

	public ApiServiceConnection(final Context context) {
		mContext = context;
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
	 * mConnection.
	 */
	public void bindService() {
		Intent intent = new Intent(mContext, ApiService.class);
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mBindRequested = true;
	}

	/**
	 * Before a connection exists this only cancels the bind request; once bound it sends request
	 * 13 with the reply Messenger, then unbinds.
	 */
	public void unbindService() {
		if (!mBound) {
			if (mBindRequested) {
				mBindRequested = false;
				mContext.unbindService(mConnection);
			}
			return;
		}
		Message message = Message.obtain(null, 13);
		message.replyTo = getMessenger();
		sendMessage(message);
		mContext.unbindService(mConnection);
		mBindRequested = false;
		mBound = false;
		Log.d(Utils.getMethodName(), "Unbinding from service");
	}

	/**
	 * Returns the pending api calls similar to the given one, or all of them
	 * when it is null or nothing is pending.
	 */
	public List<ApiCall> getPendingApiCalls(ApiCall similar) {
		// In these two cases the internal list itself is returned, not a copy, so callers see
		// later changes.
		if (_pendingApiCalls.size() == 0)
			return _pendingApiCalls;
		if (similar == null)
			return _pendingApiCalls;

		List<ApiCall> result = new ArrayList<>();
		for (ApiCall call : _pendingApiCalls)
			if (call.isSimilarTo(similar))
				result.add(call);
		return result;
	}

	/**
	 * Request 11 carries the saved call as a filter, or no call when similar is null.
	 */
	private void requestPendingApiCalls(ApiCall similar) {
		Message request = Message.obtain(null, 11);
		if (similar != null) {
			similar.saveTo(request);
		}
		sendMessage(request);
	}

	public void loadVehicles(int updateType) {
		// Goes through delayApiCall, so this call is neither queued while unbound nor registered
		// as pending.
		delayApiCall(GetVehicles.create(), updateType);
	}

	/**
	 * While unbound, calls queue and are sent in order on connect; registering before sending puts
	 * the call in the pending list before any service reply.
	 */
	public void doApiCall(ApiCall call) {
		if (!mBound) {
			_waitingForBindingApiCalls.add(call);
			return;
		}

		registerPendingApiCall(call);

		Message message = Message.obtain(null, 10);
		call.saveTo(message);
		sendMessage(message);
	}

	/**
	 * Unlike doApiCall, nothing is queued or registered, and the message is dropped when no
	 * service Messenger exists; arg1 stays 0 unless updateType is positive.
	 */
	public void delayApiCall(ApiCall call, int updateType) {
		Message message = Message.obtain(null, 10);
		call.saveTo(message);
		if (updateType > 0) {
			message.arg1 = updateType;
		}
		sendMessage(message);
	}

	public void loadGeozones(int updateType) {
		// updateType is passed as given, including 0 or negative values.
		Message message = Message.obtain(null, 8);
		message.arg1 = updateType;
		sendMessage(message);
	}

	public void loadPOIs(int updateType) {
		Message message = Message.obtain(null, 16);
		message.arg1 = updateType;
		sendMessage(message);
	}

	private void sendMessage(Message message) {
		// Every outgoing message carries replyTo, which the service needs to answer this client.
		message.replyTo = getMessenger();
		try {
			if (_messenger != null) {
				_messenger.send(message);
			}
		} catch (RemoteException e) {
			if (message.what == 13) {
				// The unbind message needs no reconnection
			} else {
				onRemoteException(e, message);
			}
		}
	}

	public void loadRules(int updateType, String objectIdType, int objectId) {
		// The rules request carries the object's id and id type in its data bundle.
		Message message = Message.obtain(null, 9);
		message.getData().putInt("objectId", objectId);
		message.getData().putString("objectIdType", objectIdType);
		message.arg1 = updateType;
		sendMessage(message);
	}

	public void loadFriends(int updateType) {
		Message message = Message.obtain(null, 5);
		message.arg1 = updateType;
		sendMessage(message);
	}

	public void postCommand(Integer vehicleId, String text) {
		doApiCall(PostCommand.create(vehicleId, text));
	}

	public void cancelCommand(Integer commandId) {
		doApiCall(CancelCommand.create(commandId));
	}

	public void deleteCommand(Command command) {
		Message message = Message.obtain(null, 6);
		message.getData().putParcelable("commands", command.getValues());
		sendMessage(message);
	}

	public void onVehiclesLoaded(Message response) {

	}

	public void onConnectionFailed(Message response) {

	}

	public void onUnauthorized(Message response) {
		// Resends the stored credentials; does nothing when Account is not signed in.
		signIn();
	}

	public void simIdReceivingError(Message response) {

	}

	public void onConnectionWait(Message response) {

	}

	public void onWrongPassword(Message response) {
		// A wrong-password reply clears the local sign-in.
		AppSettings.signOut(mContext);
	}

	public void onSignIn() {
		App.getInstance().onSignedIn();
	}

	public void onSignUp() {

	}

	public void onCommandDeleted(Message response, Command command) {

	}

	@SuppressWarnings("UnusedParameters")
	public void onGeozonesLoaded(Message response) {

	}

	public void onRulesLoaded(Message msg) {
	}

	public void onPendingApiCall(ApiCall call) {
	}

	public void onApiCallFinish(ApiCall call) {
	}

	public void onServiceConnected() {
	}

	public void onPOIsLoaded(Message msg) {
	}

	public void onCommandPost(Message response, Command command) {

	}

	/**
	 * signInMethod must be non-null because name() is called on it.
	 */
	public void signIn(Account.SignInMethod signInMethod, String login, String password) {
		Message message = Message.obtain(null, 1);
		message.getData().putString("method", signInMethod.name());
		message.getData().putString("login", login);
		message.getData().putString("password", password);
		sendMessage(message);
	}

	public void signIn() {
		if (!Account.isSignIn())
			return;
		signIn(Account.getSignInMethod(), Account.getLogin(), Account.getPassword());
	}

	public void signOut() {
		sendMessage(Message.obtain(null, 2));
	}

	public void onRemoteException(RemoteException e, Message message) {
		// unbindService sends request 13, whose RemoteException sendMessage ignores, so a failed
		// rebind cannot recurse back into here.
		unbindService();
		bindService();
	}

	/**
	 * One-shot use: the anonymous subclass binds, then on connect sends the call and unbinds at
	 * once. mBound is already true in onServiceConnected, so doApiCall sends immediately instead
	 * of queuing.
	 */
	public static void callServer(Context context, final ApiCall apiCall) {
		new ApiServiceConnection(context) {
			public void onServiceConnected() {
				super.onServiceConnected();
				doApiCall(apiCall);
				unbindService();
			}
		}.bindService();
	}

	protected Context getContext() {
		return mContext;
	}

	public boolean isBound() {
		return mBound;
	}
}
