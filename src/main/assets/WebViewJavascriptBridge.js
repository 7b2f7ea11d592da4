// The page's side of the SDK's web view bridge (BridgeWebView). The page calls
// WebViewJavascriptBridge.callHandler(name, data, callback) and registers its own handlers with
// registerHandler(name, handler); the native side fetches the queued messages with _fetchQueue()
// and delivers its messages with _handleMessageFromNative(json).
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var sendMessageQueue = [];
    var messageHandlers = {};
    var responseCallbacks = {};
    var uniqueId = 1;
    var messagingIframe = document.createElement('iframe');
    messagingIframe.style.display = 'none';
    document.documentElement.appendChild(messagingIframe);

    function send(message) {
        sendMessageQueue.push(message);
        messagingIframe.src = 'yy://__QUEUE_MESSAGE__/';
    }

    function callHandler(handlerName, data, responseCallback) {
        var message = {handlerName: handlerName, data: typeof data === 'string' ? data : JSON.stringify(data)};
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            responseCallbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        send(message);
    }

    function registerHandler(handlerName, handler) {
        messageHandlers[handlerName] = handler;
    }

    function _fetchQueue() {
        var messageQueueString = JSON.stringify(sendMessageQueue);
        sendMessageQueue = [];
        messagingIframe.src = 'yy://return/_fetchQueue/' + encodeURIComponent(messageQueueString);
    }

    function _handleMessageFromNative(messageJSON) {
        var message = JSON.parse(messageJSON);
        if (message.responseId) {
            var callback = responseCallbacks[message.responseId];
            delete responseCallbacks[message.responseId];
            if (callback) {
                callback(message.responseData);
            }
            return;
        }
        var responseCallback = function () {
        };
        if (message.callbackId) {
            var callbackId = message.callbackId;
            responseCallback = function (responseData) {
                send({responseId: callbackId, responseData: typeof responseData === 'string' ? responseData : JSON.stringify(responseData)});
            };
        }
        var handler = messageHandlers[message.handlerName];
        if (handler) {
            handler(message.data, responseCallback);
        }
    }

    window.WebViewJavascriptBridge = {
        callHandler: callHandler,
        registerHandler: registerHandler,
        _fetchQueue: _fetchQueue,
        _handleMessageFromNative: _handleMessageFromNative
    };
    var readyEvent = document.createEvent('Events');
    readyEvent.initEvent('WebViewJavascriptBridgeReady');
    document.dispatchEvent(readyEvent);
})();
