/*
 * Wraps the VBoxService endpoints used by the device-test screens. Each public method builds the
 * Retrofit call, tags it with a fresh Request carrying that method's fixed id, and hands it to the
 * engine, which reports back to the listener. The service is created once in the constructor, so
 * every later call uses the business URL and request headers in force at that moment.
 */
package cn.soldalix.groups;

import android.content.Context;

import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.api.VBoxService;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.transport.data.ScreenUpdate;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestHolder;

/**
 * The device-test screens' calls to the VBox server (VBoxService), run through the app's Retrofit
 * engine. Each call answers its listener under its own request id:
 * 15460 submitReport, 15461 updateScreen, 15462 deleteReport, 15463 request (serial check).
 */
public class TransportClient {

    private final Context context;
    private final IRetrofitEngineProxy proxy;
    private final VBoxService service;

    public TransportClient(Context context) {
        // Keeps the application context, so a client held by a screen does not keep that Activity
        // alive.
        this.context = context.getApplicationContext();
        proxy = MGApp.getRetrofitEngine(this.context);
        service = proxy.createHttpServer(ServerUris.getBusinessUrl(), MGApp.getRequestHeaders(this.context),
                VBoxService.class);
    }

    /**
     * A new Request for each call, so calls in flight at the same time never share request info.
     */
    private static Request newRequest(int requestId) {
        Request request = new Request();
        request.setRequestId(requestId);
        return request;
    }

    /** Uploads the device test report. */
    public void submitReport(DeviceTestHolder holder, Response.ResponseListener listener) {
        // No second listener is passed, so only the given listener hears the result.
        proxy.enqueue(service.upLoadDeviceTestResult(holder), context, newRequest(15460), listener, null);
    }

    /** Sends the screen status update (unbinds the screen). */
    public void updateScreen(ScreenUpdate update, Response.ResponseListener listener) {
        proxy.enqueue(service.unBindDevice(update), context, newRequest(15461), listener, null);
    }

    /** Deletes the test report stored for this device's serial number (its client id). */
    public void deleteReport(Response.ResponseListener listener) {
        // The client id is read when this is called, not when the client is constructed.
        proxy.enqueue(service.delReportDevice(MGApp.getClientId(context)), context, newRequest(15462), listener, null);
    }

    /** Asks whether this device's serial number is already in use. */
    public void request(Response.ResponseListener listener) {
        proxy.enqueue(service.checkDeviceIdIsRepeat(), context, newRequest(15463), listener, null);
    }
}
