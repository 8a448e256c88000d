/*
 * Runs a WebSocket session that sends queued messages one at a time and pauses while a sent
 * message awaits an acknowledgement. The constructor, scheduleDrain and each listener callback
 * post their work to a one-thread executor, so those tasks run one after another in submission
 * order. On open the initial page-view request is sent; an ACK_PAGE_VIEW reply stores pageViewId
 * and clears busy, and every text reply schedules another drain of the message queue. Failures and
 * closes drop the connection and pending tasks, while queued messages stay for the next
 * connection.
 */
package com.jaltevik;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import pl.obsalix.iwamobilesdk.traffic.dataType.Type;

public class SocketSession {

    /**
     * The head message stays in place until its send succeeds; drainQueue removes it only after
     * that.
     */
    public Queue<QueuedMessage> messageQueue = new LinkedBlockingQueue<>();

    public Connection connection;

    public final PageViewRequest initialRequest;

    public LoadRequest currentLoad;

    public String pageViewId;

    public SetupParams setupParams;

    public String deviceId;

    /**
     * Set by send when the sent message expects an ack; cleared by the ACK_LOAD and ACK_PAGE_VIEW
     * handlers and by disconnect.
     */
    public boolean busy = false;

    public final Context context;

    /**
     * Backing queue of the executor; disconnect clears it, discarding tasks that were posted but
     * not yet started.
     */
    public final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();

    public final ExecutorService executor = new ThreadPoolExecutor(
            1,                      // core
            1,                      // max
            0, TimeUnit.MILLISECONDS,
            taskQueue
    );

    public SocketSession(
            SetupParams.SetupParamsBuilder initParamsBuilder,
            Context context,
            PageViewRequest initialRequest
    ) {
        this.context = context;
        this.initialRequest = initialRequest;
        // Setup is the first task posted, so any drain scheduled later runs after deviceId,
        // setupParams and the connection are set.
        executor.execute(() -> initialize(initParamsBuilder));
    }

    private void initialize(SetupParams.SetupParamsBuilder initParamsBuilder) {
        setup(initParamsBuilder);
    }

    /**
     * Sends queued messages until the queue is empty or busy is set. Example: with a queue of an
     * ack-expecting load A followed by B, A is sent, busy becomes true, A is removed, and the next
     * pass stops, so B waits for the ack.
     */
    private void drainQueue() {

        while (true) {
            QueuedMessage nextMessage = messageQueue.peek();
            if (nextMessage == null)
                break;

            if (busy) break;

            Message2 msg = nextMessage.getMessage();
            boolean result = send(msg);

            // On a failed send the message stays at the head and the connection is rebuilt; the
            // loop stops instead of retrying immediately.
            if (!result) {
                reconnect();
                break;
            }

            // The load in flight is remembered so the ACK_LOAD handler can send its close request.
            if (msg instanceof LoadRequest)
                currentLoad = (LoadRequest) msg;

            if (msg instanceof CloseRequest)
                currentLoad = null;

            messageQueue.poll();
        }

    }

    public final void ensureConnection() {
        // Builds a connection only when none exists; otherwise the current one is reused.
        if (connection == null)
            connection = new WebSocketConnection(new SocketListener());
    }

    public final void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        // Clearing busy and the pending tasks keeps the queue from staying blocked on an ack that
        // cannot arrive over the dropped socket.
        busy = false;
        taskQueue.clear();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void enqueue(QueuedMessage message) {
        messageQueue.add(message);
        scheduleDrain();
    }

    public final void reconnect()
    {
        // messageQueue is kept, so the unsent head message goes out again on a later drain, such
        // as the one scheduled after the next text reply.
        disconnect();
        ensureConnection();
    }

    public final boolean send(Message2 msg2) {
        attachParams(msg2);

        // With no connection nothing is sent and false is returned, which makes drainQueue
        // reconnect.
        boolean result = connection != null && connection.send(msg2);
        // a message awaiting acknowledgement blocks the queue until the ack arrives
        if (result && msg2.expectsAck())
            busy = true;
        return result;
    }

    /**
     * If the device id lookup throws, the error is printed and deviceId keeps its earlier value
     * (null on first setup); the finally block still builds setupParams and opens the connection.
     */
    public final void setup(SetupParams.SetupParamsBuilder builder) {
        try {
            deviceId = DeviceIdHelper.getDeviceId(context);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setupParams = builder
                    .setDeviceId(deviceId)
                    .build()
            ;

            ensureConnection();
        }
    }

    public void scheduleDrain() {
        executor.execute(this::drainQueue);
    }


    /**
     * Parameters are stamped at send time, so a message queued before ACK_PAGE_VIEW carries
     * whatever pageViewId is current when it is actually sent, which may still be null.
     */
    public final void attachParams(Message2 message) {
        if (message instanceof SetupAware)
            ((SetupAware) message).setSetupParams(setupParams);

        if (message instanceof BaseTrafficEvent)
            ((BaseTrafficEvent) message).setPageViewId(pageViewId);
    }

    public class SocketListener extends WebSocketListener {
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // Each callback only posts a task, so its handling runs on the executor thread in
            // order with drains and sends.
            executor.execute(() -> handleClosed(code, reason));
        }

        private void handleClosed(int code, String reason) {
            Logger.log("ws:onClosed: " + code + " / " + reason);
            disconnect();
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            executor.execute(() -> handleClosing(code, reason));
        }

        private void handleClosing(int code, String reason) {
            Logger.log("ws:onClosing: " + code + " / " + reason);
            disconnect();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            executor.execute(() -> handleFailure(t, response));
        }

        private void handleFailure(Throwable t, Response response) {
            // The response may be null on failure, so its code is printed only when present.
            Logger.log("ws:onFailure: " + t.getMessage() + " code = " + (
                    response != null
                            ? response.code()
                            : "response==null"
            ));
            disconnect();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            executor.execute(() -> handleText(text));
        }

        private void handleText(String text) {
            Logger.log("ws:onMessage:text: %s", text);

            try {
                // The Msg_Type field selects the branch; a missing field throws JSONException and
                // an unknown type name makes valueOf throw IllegalArgumentException, both caught
                // below.
                JSONObject msgData = new JSONObject(text);
                String msgTypeName = msgData.getString("Msg_Type");
                Type msgType = Type.valueOf(msgTypeName);

                switch (msgType) {
                    case ACK_LOAD:
                        Logger.log("deserialize to AckLoadData");
                        ServerMessage ackLoadData = new Gson().fromJson(text, ServerMessage.class);

                        busy = false;

                        if (currentLoad != null && pageViewId != null) {
                            // The close request is sent directly rather than through messageQueue,
                            // so it goes out ahead of any queued messages and skips the busy
                            // check.
                            send(currentLoad.createCloseRequest());
                        }

                        break;
                    case ACK_PAGE_VIEW:
                        Logger.log("deserialize to AckPageData");
                        AckPageData ackPageData = new Gson().fromJson(text, AckPageData.class);

                        // The stored id is added to every later BaseTrafficEvent by attachParams.
                        pageViewId = ackPageData.getPageViewId();
                        Logger.log("set pageViewID: %s", pageViewId);

                        busy = false;
                        break;

                    default:
                        Logger.log("!HANDLE DATA: %s", msgType);

                }

            } catch (IllegalArgumentException | JSONException e) {
                e.printStackTrace();
            }

            // A drain is scheduled after every text message, including ones that failed to parse.
            scheduleDrain();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            executor.execute(() -> handleBytes(bytes));
        }

        /**
         * Binary frames are only logged; they change no state.
         */
        public void handleBytes(ByteString bytes) {
            Logger.log("ws:onMessage:bytes: %s", bytes.hex());
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            executor.execute(SocketListener.this::handleOpen);
        }

        private void handleOpen() {
            Logger.log("ws:onOpen");
            // The initial request is sent directly, ahead of anything in messageQueue; if it
            // expects an ack, busy holds the queue until the reply arrives.
            send(initialRequest);
        }
    }

    /**
     * Runs on the caller's thread rather than the executor, and affects only messages sent after
     * it.
     */
    public void updateParams(SetupParams setupParams) {
        Logger.log("updateParamsForSetupData");
        this.setupParams = setupParams;
    }

}
