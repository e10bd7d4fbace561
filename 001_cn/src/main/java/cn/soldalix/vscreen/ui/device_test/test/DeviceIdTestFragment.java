package cn.soldalix.vscreen.ui.device_test.test;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.TransportClient;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.FlagResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.AppContextHolder;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.vbox.R;

/**
 * Shows this device's client id and whether the server reports it as repeated. A "not repeated"
 * result is cached in preferences.
 */
public class DeviceIdTestFragment extends BaseTestFragment implements Response.ResponseListener {

    private TextView deviceIdText;

    private TextView checkResultText;

    private View loadingView;

    private TransportClient idRequest;

    public DeviceIdTestFragment() {
    }

    /**
     * Stores "1" for repeated and "2" for not repeated. Only "2" skips the network on later
     * visits.
     */
    private void showCheckResult(boolean repeated) {
        ViewUtil.showView(checkResultText);
        ViewUtil.hideView(loadingView);
        if (repeated) {
            AppPreferences.setRepeatState(getContext(), "1");
            checkResultText.setText(R.string.test_device_id_repeated);
            checkResultText.setTextColor(getResources().getColor(R.color.device_test_unpass_color));
        } else {
            AppPreferences.setRepeatState(getContext(), "2");
            checkResultText.setText(R.string.test_device_id_unrepeat);
            checkResultText.setTextColor(getResources().getColor(R.color.first_text_color));
        }
    }

    private void requestDeviceId() {
        setTitle(getString(R.string.test_device_id));
        // Requires the views bound in bindViews, so it can only run after onCreateView.
        deviceIdText.setText(getString(R.string.test_device_id_cur, MGApp.getClientId(getContext())));
        idRequest = new TransportClient(getContext());
        // A stored "2" shows the cached result without a request. A stored "1", or no value, asks
        // the server again.
        if ("2".equals(AppPreferences.getRepeatState(getContext()))) {
            showCheckResult(false);
        } else {
            idRequest.request(new WeakRefResponseListener(this));
        }
    }

    /**
     * 初始化视图
     *
     * @param view The View inflated in {@link #onCreateView}.
     */
    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        checkResultText = (TextView) view.findViewById(R.id.checkResultTxtId);
        deviceIdText = (TextView) view.findViewById(R.id.curDeviceIdTxtId);
        loadingView = view.findViewById(R.id.loadingViewId);
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.  It is also useful for fragments that use
     * {@link #setRetainInstance(boolean)} to retain their instance,
     * as this callback tells the fragment when it is fully associated with
     * the new activity instance.  This is called after {@link #onCreateView}
     * and before {@link #onViewStateRestored(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestDeviceId();
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p/>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * @return Return the View for the fragment's UI, or null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_id_repeat_test, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.
     *
     * @see #onCreateView
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResponse(Response response) {
        // Only the response with this request id is handled. Responses with any other id are
        // ignored, and so is an answer that comes after the tester moved on to another item.
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() == 15463) {
            FlagResponse result = (FlagResponse) response.getData();
            boolean repeated;
            // Only code 1 counts as success. A null flag is read as not repeated.
            if (result != null && result.getCode() == BaseResponse.OK) {
                repeated = result.getFlag() == null ? false : result.getFlag();
                showCheckResult(repeated);
            } else {
                ViewUtil.showView(checkResultText);
                ViewUtil.hideView(loadingView);
                checkResultText.setText("检测失败！");
                checkResultText.setTextColor(AppContextHolder.getColor(R.color.first_text_color));
                Toast.makeText(getContext(), "请求失败，请检测网络是否正常!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
