/*
 * Fragment base that receives network Response objects, moves them onto the Handler's thread and
 * dispatches them by result code. onResponse posts each response as a message. ResponseCallback
 * drops it if the fragment is not added, sends BaseResponse.TOKEN_ERROR results to onResponseReset
 * and passes the rest to handleResponse. handleResponse routes BaseResponse.OK data to
 * handleSpecialResponse and everything else to showResponseError. ensureHandler must run before
 * responses arrive, or they are discarded; the class also releases its dialogs with the view and
 * reads the dual panel flag from arguments.
 */
package cn.soldalix.groups.ui.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.DialogCompat;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionHelper;
import cn.soldalix.groups.utils.StatusBarHelper;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

public abstract class ResponseFragment extends LifecycleFragment implements Response.ResponseListener, PermissionHelper.PermissionCallback {
    private Handler handler;
    private boolean dualPanel;
    /**
     * Both dialogs are dismissed and released in onDestroyView; dismissProgress only touches
     * progressDialog.
     */
    private ProgressDialog progressDialog;
    private DialogCompat loadingDialog;
    /**
     * Whether responses are handled at all
     */
    private boolean responseEnabled;

    /**
     * When true, showResponseError hides the progress dialog before showing the error message.
     */
    private boolean dismissProgressOnResult;

    /**
     * Return whether this fragment was created with the "in_dual_panel"
     * argument set.
     *
     * @return boolean If the fragment is in dual panel mode, true is
     * returned.
     */
    public final boolean isDualPanel() {
        return dualPanel;
    }

    /**
     * Handle the response whose data carries the special code 1.
     *
     * @param r    {@link Response}
     * @param data {@link BaseResponse}
     * @param reqCode The request code of the response
     */
    protected boolean handleSpecialResponse(Response r, BaseResponse data, int reqCode) {
        // The base version throws UnsupportedOperationException, so any subclass whose responses
        // can carry code BaseResponse.OK must override this.
        throw new UnsupportedOperationException();
    }

    public void dismissProgress() {
        // Does nothing when no progress dialog exists or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Nullable
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public final void ensureHandler() {
        // Created once, lazily; this Handler constructor binds to the calling thread's Looper, so
        // call it from the main thread for responses to be handled there.
        if (handler == null) {
            handler = new Handler(new ResponseCallback());
        }
    }

    protected boolean isActivityReady() {
        getActivity();
        // Always reports true here; subclasses can override it to skip status bar setup in
        // onCreateView.
        return true;
    }

    protected void onResponseReset() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The flag is only overwritten when the key is present, so without arguments it stays
        // false.
        if (arguments != null && arguments.containsKey("in_dual_panel")) {
            dualPanel = arguments.getBoolean("in_dual_panel");
        }

        FragmentName fragmentName = getClass().getAnnotation(FragmentName.class);
        if (fragmentName != null) {
            fragmentName.value();
        }
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, savedInstanceState);

        // Conditions are checked left to right, so isActivityReady is only consulted when tinting
        // is both configured and supported.
        if (AppConfig.statusBarTint && Utility.supportsStatusBarTint() && isActivityReady()) {
            StatusBarHelper.setupStatusBar(getActivity());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dialogs are dismissed and dropped with the view so none stays on screen after the view
        // is gone, and a later view starts with none.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The framework result is handed to PermissionHelper together with its shared instance;
        // the empty onPermissionsGranted and onPermissionsDenied above are defaults for subclasses
        // to override.
        PermissionHelper.forwardPermissionResult(requestCode, permissions, grantResults, PermissionHelper.getInstance());
    }

    @Override
    public void onResponse(Response result) {
        // Without a handler from ensureHandler the response is dropped; otherwise it is queued as
        // message 0 carrying the Response, so handling happens later on the handler's thread.
        if (handler != null) {
            handler.obtainMessage(0, result).sendToTarget();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isDualPanel()) {
            // A clickable root consumes touches, so in dual panel mode taps do not fall through to
            // views laid out beneath this one.
            view.setClickable(true);
        }
    }

    protected void handleResponse(Response r) {
        // responseEnabled gates all normal handling; token errors never reach this point because
        // ResponseCallback diverts them first.
        if (!responseEnabled) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        // The cast assumes the data is a BaseResponse or null; null data falls through to
        // showResponseError.
        int requestId = r.getRequestInfo().getRequestId();
        BaseResponse data = (BaseResponse) r.getData();

        if (data != null && data.getCode() == BaseResponse.OK) {
            handleSpecialResponse(r, data, requestId);
            // A code 1 response is fully handled by handleSpecialResponse
            return;
        }

        showResponseError(r, data, requestId);
    }

    protected void showResponseError(Response r, BaseResponse dataBase, int reqCode) {
        if (dismissProgressOnResult) {
            dismissProgress();
        }

        UIAction.showResponseMessage(this, getActivity(), r, 0);
    }

    private class ResponseCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Response r = (Response) msg.obj;

            // Returning false makes the Handler fall back to its own handleMessage, which does
            // nothing for a plain Handler, so the message is discarded.
            if (!isAdded()) {
                return false;
            }

            Object o = r.getData();
            // Only BaseResponse data is checked for a token error; any other data goes straight to
            // handleResponse.
            if (o instanceof BaseResponse) {
                BaseResponse data = (BaseResponse) o;
                // TOKEN_ERROR bypasses handleResponse and calls onResponseReset instead, even while
                // responseEnabled is false.
                if (data.getCode() == BaseResponse.TOKEN_ERROR) {
                    onResponseReset();
                    return false;
                }

            }

            handleResponse(r);
            return true;
        }
    }
}
