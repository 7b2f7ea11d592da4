/*
 * Hosts a web page inside BridgeWebView and answers its named bridge calls with native work. That
 * work covers device and screen info, app and browser launching, key-value storage, network calls
 * passed to pluggable protocol objects, and file picking, saving and deleting confined to the
 * app's web directories. Construction builds a Gson with a custom error serializer, registers the
 * handlers and clears the scratch directory on a background thread. Replies are JSON of a
 * BaseResponse carrying a result or a CGSWebError, sent through the responder either at once or
 * later from a callback. setActivity or bindActivity supplies the Activity that handlers and both
 * pickers use, and setActivity also starts the keyboard and orientation monitors that push events
 * to the page.
 */
package com.caltanix.sdk.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;

import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.webviewutil.BackgroundExecutor;
import com.caltanix.sdk.webviewutil.CGSLog;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSWebErrorSerializer;
import com.caltanix.sdk.webviewutil.FileUtil2;
import com.caltanix.sdk.webviewutil.JsonUtils;
import com.caltanix.sdk.webviewutil.MediaFileResolver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;

import bridgedefaults.DefaultDataStorage;
import bridgedefaults.DefaultDeviceInfoProvider;
import bridgeprotocol.BridgeApplicationProtocol;
import bridgeprotocol.BridgeDataStorageProtocol;
import bridgeprotocol.BridgeFileOperationProtocol;
import bridgeprotocol.BridgeNetworkProtocol;
import bridgeprotocol.DeviceInfoProvider;
import bridgeprotocol.FileChooserCallback;
import bridgeprotocol.NetworkCallback;
import fileinfo.SelectedFileInfo;
import jsbridge.BridgeHandler;
import jsbridge.BridgeResponder;
import keyboard.KeyboardHeightMonitor;
import orientation.OrientationMonitor;

public class CGSWebView extends BridgeWebView {
    private final String logTag;

    /**
     * Set only by setActivity or bindActivity; until then it is null, and openImagePicker and
     * openFilePicker launch nothing.
     */
    private Activity activity;

    /**
     * Static, so one module name is shared by every instance; it names the WebStorage subdirectory
     * returned by file_getRootPath and the Pictures subfolder used by file_savePhotoToAlbum. Empty
     * by default, which makes those paths end in a bare slash.
     */
    public static String functionalModule = "";

    /**
     * Null until its setter is called; while null, the network handlers answer with
     * CGSWBErrorNativeMethodNotImplemented.
     */
    private BridgeNetworkProtocol networkProtocol;
    private BridgeApplicationProtocol applicationProtocol;
    /**
     * Starts as DefaultDataStorage from the constructor, so the storage handlers work without
     * setup; passing null to the setter turns their replies into errors.
     */
    private BridgeDataStorageProtocol dataStorageProtocol;

    /**
     * Kept so destroy can remove it from the view tree observer it was added to in
     * registerKeyboardListener.
     */
    public KeyboardHeightMonitor keyboardMonitor;

    private OrientationMonitor orientationMonitor;

    /**
     * Static and shared; holds the last code sent with webview_screenRotate and stays 0 until the
     * first rotation event arrives.
     */
    public static int screenOrientation;

    /**
     * Holds the callback of the latest file_getPhotoFromAlbum call; onActivityResult with request
     * code 9 reports to whichever callback is stored when the result arrives.
     */
    private NetworkCallback imagePickCallback;
    /**
     * Byte limit for files chosen through file_chooseFile, compared with the resolved size in
     * onActivityResult before anything is copied.
     */
    private long fileSizeLimit;
    public FileChooserCallback fileChooseCallback;
    private final DeviceInfoProvider deviceInfoProvider;
    /**
     * Handlers read this field at call time, after initialize has replaced it with an instance
     * that serializes CGSWebError through CGSWebErrorSerializer.
     */
    public Gson gson;

    /**
     * Initialize the WebView.
     *
     * @param context The context used to initialize the WebView.
     */
    public CGSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logTag = "CGSWebView";
        deviceInfoProvider = new DefaultDeviceInfoProvider();
        dataStorageProtocol = new DefaultDataStorage();
        // 25 * 1024 * 1024 = 26,214,400 bytes; the int product fits before being widened to long.
        fileSizeLimit = 25 * 1024 * 1024;
        gson = new Gson();
        // initialize reassigns gson, so it has to run after the assignment above or that plain
        // instance would remain in use.
        initialize(context);
    }

    private void initialize(final Context context) {
        // initial gson
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Without this adapter, CGSWebError values in responses would be written by Gson's default
        // field reflection.
        gsonBuilder.registerTypeAdapter(CGSWebError.class, new CGSWebErrorSerializer());
        gson = gsonBuilder.create();

        // Handlers close over this instance's fields, so each view has its own set and sees
        // protocols assigned after construction.
        registerBridgeHandlers(this);

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Clears the scratch directory that picked images and chosen files are copied
                // into, so copies from earlier runs do not pile up; WebStorage is a separate tree
                // and is not touched here.
                String dirPath = getWebViewDirectory(context);
                CGSLog.debug(logTag, "deleteDirWithFile:" + dirPath);

                // delete the files when app start.
                FileUtil2.deleteDirectory(new File(dirPath));
            }
        });
    }

    /**
     * Both pickers start through here with request codes 9 and 10, which onActivityResult matches;
     * a null intent is dropped without launching anything.
     */
    public static void safedkStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Affects every instance, and takes effect on the next file_getRootPath or
     * file_savePhotoToAlbum call, since both read the field at call time.
     */
    public static void setFunctionalModule(String module) {
        functionalModule = module;
    }

    /**
     * Builds three path strings under <filesDir>/WebStorage/<subDirName> without creating
     * directories; for "game" it yields rootPath .../WebStorage/game, downloadPath
     * .../WebStorage/game/Download and tempPath .../WebStorage/game/Temp. A null context gives
     * null, which file_getRootPath then sends as its result.
     */
    public JsonObject getWebStoragePaths(Context context, String subDirName) {
        if (context == null) {
            return null;
        }

        JsonObject obj = new JsonObject();
        String rootPath = context.getFilesDir().getAbsolutePath();
        obj.addProperty("rootPath", rootPath + "/WebStorage" + "/" + subDirName);
        obj.addProperty("downloadPath", rootPath + "/WebStorage" + "/" + subDirName + "/Download");
        obj.addProperty("tempPath", rootPath + "/WebStorage" + "/" + subDirName + "/Temp");
        return obj;
    }

    /**
     * Completes the two picker flows: code 9 is an image from openImagePicker, code 10 a document
     * from openFilePicker, and other codes are ignored. resultCode is not read, so a cancel shows
     * only as missing data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9) {
            // photo ok
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                CGSLog.debug(logTag, "multiple current Uri:" + uri);

                try {
                    // The image is copied into the scratch directory so the page gets an
                    // app-private file path instead of a content Uri.
                    String path = FileUtil2.copyUriToDirectory(activity, uri, getWebViewDirectory(activity));
                    CGSLog.debug(logTag, "multiple current path:" + path);

                    if (imagePickCallback != null) {
                        JsonObject resultObj = new JsonObject();
                        resultObj.addProperty("filePath", path);
                        imagePickCallback.onSuccess(resultObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (imagePickCallback != null) {
                        imagePickCallback.onFailure(e.getMessage());
                    }
                }
            } else if (imagePickCallback != null) {
                imagePickCallback.onFailure("no image selected");
            }
        } else if (requestCode == 10) {
            // select file
            try {
                // A cancelled choice is reported with its own error, distinct from oversize and
                // general failure.
                if (data == null || data.getData() == null) {
                    if (fileChooseCallback != null) {
                        fileChooseCallback.onFailure(CGSWebError.CGSWBErrorChooseFileCancelFailed);
                    }
                    return;
                }

                Uri uri = data.getData();

                // Name, size and type come from the resolver, so the size check below runs before
                // any bytes are copied.
                SelectedFileInfo info = MediaFileResolver.getFileInfo(activity, uri);

                CGSLog.debug(logTag, "SELECT_FILE current Uri:" + uri);

                // With the default limit, a 30 MB file (31,457,280 bytes) exceeds 26,214,400 and
                // is refused without copying; a file of exactly the limit passes.
                if (info.size > fileSizeLimit) {
                    if (fileChooseCallback != null) {
                        fileChooseCallback.onFailure(CGSWebError.CGSWBErrorChooseFileOverSizeFailed);
                    }
                    return;
                }

                String dstPath = getWebViewDirectory(activity);
                // getWebViewDirectory ends in a slash, so the name is appended directly, giving
                // for example .../cgs_web_view/report.pdf.
                dstPath = dstPath + info.name;
                // A name with path parts such as ../x resolves to <filesDir>/x, outside both web
                // directories; the throw is caught below and answered with
                // CGSWBErrorChooseFileFailed.
                if (!isInsideWebDirectories(activity, new File(dstPath))) {
                    throw new IOException("file name is outside the web directory");
                }
                String filePath = FileUtil2.saveUriToFile(activity, uri, dstPath);

                if (fileChooseCallback != null) {
                    JsonObject resultObj = new JsonObject();
                    resultObj.addProperty("filePath", filePath);
                    resultObj.addProperty("fileName", info.name);
                    resultObj.addProperty("fileType", info.type);
                    fileChooseCallback.onSuccess(resultObj);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (fileChooseCallback != null) {
                    fileChooseCallback.onFailure(CGSWebError.CGSWBErrorChooseFileFailed);
                }
            }

        }
    }

    /**
     * API 33 and later use the system photo picker action, older versions ACTION_PICK on the
     * external images collection; without an activity nothing is launched and the stored callback
     * is not called from here.
     */
    public void openImagePicker() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        CGSLog.debug(logTag, "openPickImages：" + currentApiVersion);
        if (activity != null) {
            if (currentApiVersion >= 33){
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");

                safedkStartActivityForResult(activity, intent, 9);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                safedkStartActivityForResult(activity, intent, 9);
            }
        }

    }

    /**
     * Each bridge name maps to a handler that reads this view's fields when it runs; the picker
     * handlers reply later from their stored callbacks rather than before returning.
     */
    public void registerBridgeHandlers(CGSWebView webView) {
        // device_getDeviceInfo
        webView.registerHandler("device_getDeviceInfo", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                CGSLog.debug(logTag, "DEVICEGETDEVICEINFO data：" + data);


                BaseResponse response = new BaseResponse();
                // data is only logged; the provider reads what it needs from the activity.
                response.result = deviceInfoProvider.getDeviceInfo(activity);
                response.success = "1";
                responder.respond(gson.toJson(response));
            }
        });

        // device_getScreenInfo
        webView.registerHandler("device_getScreenInfo", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                CGSLog.debug(logTag, "device_getScreenInfo data：" + data);

                BaseResponse response = new BaseResponse();
                response.result = deviceInfoProvider.getScreenInfo(activity);
                response.success = "1";
                responder.respond(gson.toJson(response));
            }
        });

        webView.registerHandler("device_openApp", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                CGSLog.debug(logTag, "device_openApp data：" + data);

                BaseResponse response = new BaseResponse();
                // The raw data string goes to the provider, and a null return counts as success.
                CGSWebError error = deviceInfoProvider.openApp(activity, data);
                response.success = "1";
                if (error != null) {
                    response.success = "0";
                    response.error = error;
                }
                responder.respond(gson.toJson(response));
            }
        });

        webView.registerHandler("device_openWebBrowser", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                CGSLog.debug(logTag, "device_openWebBrowser data：" + data);

                BaseResponse response = new BaseResponse();
                CGSWebError error = deviceInfoProvider.openWebBrowser(activity, data);
                response.success = "1";
                if (error != null) {
                    response.success = "0";
                    response.error = error;
                }
                responder.respond(gson.toJson(response));
            }
        });

        // app_getAppInfo
        webView.registerHandler("app_getAppInfo", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                CGSLog.debug(logTag, "app_getAppInfo data：" + data);
                BaseResponse response = new BaseResponse();
                if (applicationProtocol != null) {
                    // The protocol's registerMethod value becomes the app info payload; without a
                    // protocol the page gets CGSWBErrorNativeMethodNotImplemented.
                    response.result = applicationProtocol.registerMethod();
                    response.success = "1";
                } else {
                    response.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    response.success = "0";
                }

                responder.respond(gson.toJson(response));
            }
        });

        // dataStore_saveKeyValuePairs
        webView.registerHandler("dataStore_saveKeyValuePairs", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                CGSLog.debug(logTag, "dataStore_saveKeyValuePairs data：" + data);
                BaseResponse response = new BaseResponse();
                if (dataStorageProtocol != null) {
                    try {
                        // The raw JSON string goes to the storage protocol; any exception becomes
                        // CGSWBErrorSaveDataFailed with the exception message as its description.
                        dataStorageProtocol.saveKeyValuePairs(activity, data);
                        response.success = "1";
                    } catch (Exception e) {
                        response.success = "0";
                        response.error = CGSWebError.CGSWBErrorSaveDataFailed;
                        response.error.setDesc(e.getMessage());
                    }
                } else {
                    response.success = "0";
                    response.error = CGSWebError.CGSWBErrorSaveDataFailed;
                }

                responder.respond(gson.toJson(response));
            }
        });

        // dataStore_getKeyValuePairs
        webView.registerHandler("dataStore_getKeyValuePairs", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                CGSLog.debug(logTag, "dataStore_getKeyValuePairs data：" + data);
                BaseResponse response = new BaseResponse();


                if (dataStorageProtocol != null) {
                    try {
                        // A failed read is reported with CGSWBErrorSaveDataFailed as well, while a
                        // missing protocol gives CGSWBErrorNativeMethodNotImplemented.
                        response.result = dataStorageProtocol.getKeyValuePairs(activity, data);
                        response.success = "1";
                    } catch (Exception e) {
                        e.printStackTrace();
                        response.success = "0";
                        response.error = CGSWebError.CGSWBErrorSaveDataFailed;
                        response.error.setDesc(e.getMessage());
                    }
                } else {
                    response.success = "0";
                    response.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                }

                responder.respond(gson.toJson(response));
            }
        });

        // dataStore_removeKeyValuePairs
        webView.registerHandler("dataStore_removeKeyValuePairs", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                CGSLog.debug(logTag, "dataStore_removeKeyValuePairs data：" + data);
                BaseResponse response = new BaseResponse();
                if (dataStorageProtocol != null) {
                    try {
                        // Failures report CGSWBErrorDeleteDataFailed without the exception
                        // message.
                        dataStorageProtocol.removeKeyValuePairs(activity, data);
                        response.success = "1";
                    } catch (Exception e) {
                        e.printStackTrace();
                        response.success = "0";
                        response.error = CGSWebError.CGSWBErrorDeleteDataFailed;
                    }
                } else {
                    response.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                }

                responder.respond(gson.toJson(response));
            }
        });

        // network_request
        webView.registerHandler("network_request", new BridgeHandler() {
            @Override
            public void handle(String data, final BridgeResponder responder) {
                CGSLog.debug(logTag, "network_request data：" + data);
                final BaseResponse baseResponse = new BaseResponse();
                if (networkProtocol != null) {
                    // The reply is sent from the callback, so it reaches the page whenever the
                    // protocol finishes; the same BaseResponse is filled in by whichever callback
                    // runs.
                    networkProtocol.requestWithParamString(data, new NetworkCallback() {
                        @Override
                        public void onSuccess(JsonElement obj) {
                            baseResponse.success = "1";
                            baseResponse.result = obj;
                            responder.respond(gson.toJson(baseResponse));
                        }

                        @Override
                        public void onFailure(String desc) {
                            baseResponse.success = "0";
                            baseResponse.error = CGSWebError.CGSWBErrorNetWorkFailed;
                            baseResponse.error.setDesc(desc);
                            responder.respond(gson.toJson(baseResponse));
                        }
                    });
                } else {
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    responder.respond(gson.toJson(baseResponse));
                }
            }
        });

        // network_downloadFile
        webView.registerHandler("network_downloadFile", new BridgeHandler() {
            @Override
            public void handle(String data, final BridgeResponder responder) {
                CGSLog.debug(logTag, "network_downloadFile data：" + data);
                final BaseResponse baseResponse = new BaseResponse();
                if (networkProtocol != null) {
                    // Same pattern as network_request, with the whole data string passed to
                    // downloadFile.
                    networkProtocol.downloadFile(data, new NetworkCallback() {
                        @Override
                        public void onSuccess(JsonElement obj) {
                            baseResponse.result = obj;
                            baseResponse.success = "1";
                            responder.respond(gson.toJson(baseResponse));
                        }

                        @Override
                        public void onFailure(String desc) {
                            baseResponse.success = "0";
                            baseResponse.error = CGSWebError.CGSWBErrorNetWorkFailed;
                            baseResponse.error.setDesc(desc);
                            responder.respond(gson.toJson(baseResponse));
                        }
                    });
                } else {
                    baseResponse.success = "0";
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    responder.respond(gson.toJson(baseResponse));
                }
            }
        });

        // network_downloadImageToAlbum
        webView.registerHandler("network_downloadImageToAlbum", new BridgeHandler() {
            @Override
            public void handle(String data, final BridgeResponder responder) {
                CGSLog.debug(logTag, "network_downloadImageToAlbum data：" + data);
                final BaseResponse baseResponse = new BaseResponse();
                if (networkProtocol != null) {
                    // Passes data to uploadToPictures; failures use CGSWBErrorNetWorkFailed like
                    // the other network calls.
                    networkProtocol.uploadToPictures(data, new NetworkCallback() {
                        @Override
                        public void onSuccess(JsonElement obj) {
                            baseResponse.result = obj;
                            baseResponse.success = "1";
                            responder.respond(gson.toJson(baseResponse));
                        }

                        @Override
                        public void onFailure(String desc) {
                            baseResponse.success = "0";
                            baseResponse.error = CGSWebError.CGSWBErrorNetWorkFailed;
                            baseResponse.error.setDesc(desc);
                            responder.respond(gson.toJson(baseResponse));
                        }
                    });
                } else {
                    baseResponse.success = "0";
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    responder.respond(gson.toJson(baseResponse));
                }
            }
        });

        // network_uploadFile
        webView.registerHandler("network_uploadFile", new BridgeHandler() {
            @Override
            public void handle(String data, final BridgeResponder responder) {
                CGSLog.debug(logTag, "network_uploadFile data：" + data);
                final BaseResponse baseResponse = new BaseResponse();
                // The path check runs only when a protocol exists; a refused path is answered at
                // once and does not reach uploadFile.
                if (networkProtocol != null && !isUploadAllowed(activity, data)) {
                    baseResponse.error = CGSWebError.CGSWBErrorNetWorkFailed;
                    baseResponse.error.setDesc("uploadFilePath is outside the web storage directories");
                    responder.respond(gson.toJson(baseResponse));
                } else if (networkProtocol != null) {
                    networkProtocol.uploadFile(data, new NetworkCallback() {
                        @Override
                        public void onSuccess(JsonElement obj) {
                            baseResponse.result = obj;
                            baseResponse.success = "1";
                            responder.respond(gson.toJson(baseResponse));
                        }

                        @Override
                        public void onFailure(String desc) {
                            baseResponse.error = CGSWebError.CGSWBErrorNetWorkFailed;
                            baseResponse.error.setDesc(desc);
                            responder.respond(gson.toJson(baseResponse));
                        }
                    });
                } else {
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    responder.respond(gson.toJson(baseResponse));
                }
            }
        });

        // file_getRootPath
        webView.registerHandler("file_getRootPath", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                CGSLog.debug(logTag, "file_getRootPath data：" + data);

                BaseResponse response = new BaseResponse();
                // Uses the static functionalModule as the subdirectory, so every instance reports
                // the same paths.
                response.result = getWebStoragePaths(activity, functionalModule);
                response.success = "1";
                responder.respond(gson.toJson(response));
            }
        });
        // file_getPhotoFromAlbum
        webView.registerHandler("file_getPhotoFromAlbum", new BridgeHandler()
        {
            @Override
            public void handle(String data, final BridgeResponder responder) {
                CGSLog.debug(logTag, "file_getPhotoFromAlbum data：" + data);
                final BaseResponse baseResponse = new BaseResponse();
                // Replaces any earlier callback, so if two picks overlap only the later caller
                // receives the result.
                imagePickCallback = new NetworkCallback() {
                    @Override
                    public void onSuccess(JsonElement obj) {
                        baseResponse.success = "1";
                        baseResponse.result = obj;
                        responder.respond(gson.toJson(baseResponse));
                    }

                    @Override
                    public void onFailure(String desc) {
                        baseResponse.error = CGSWebError.CGSWBErrorSelectAlbumImageFailed;
                        baseResponse.error.setDesc(desc);
                        responder.respond(gson.toJson(baseResponse));
                    }
                };

                // The reply comes later, from onActivityResult with request code 9.
                openImagePicker();
            }
        });

        // file_chooseFile
        webView.registerHandler("file_chooseFile", new BridgeHandler()
        {
            @Override
            public void handle(String data,final BridgeResponder responder){
                CGSLog.debug(logTag,"file_getFileFromFileApp data："+data);
                final BaseResponse baseResponse = new BaseResponse();
                // The callback receives a finished CGSWebError from onActivityResult, covering
                // cancel, oversize and general failure.
                fileChooseCallback=new FileChooserCallback(){
                @Override
                public void onSuccess(JsonElement resultObj){
                    baseResponse.success="1";
                    baseResponse.result=resultObj;
                    responder.respond(gson.toJson(baseResponse));
                }
                @Override
                public void onFailure(CGSWebError cgsWebError){
                    baseResponse.error=cgsWebError;
                    responder.respond(gson.toJson(baseResponse));
                }
            };

                // Completed by onActivityResult with request code 10.
                openFilePicker();
            }
        });

        // file_savePhotoToAlbum
        webView.registerHandler("file_savePhotoToAlbum", new BridgeHandler() {
        @Override
        public void handle(String data,final BridgeResponder responder){
            CGSLog.debug(logTag,"file_savePhotoToAlbum data："+data);

            BaseResponse response=new BaseResponse();
            try{
                JsonObject jsonObject=JsonUtils.parseJsonObject(data);
                // A missing filePath key makes get return null and getAsString throw; the catch
                // reports it as CGSWBErrorSaveImageToAlbumFailed.
                String filePath=jsonObject.get("filePath").getAsString();
                // Only files under WebStorage or the scratch directory may be copied out to shared
                // storage.
                if(!isInsideWebDirectories(activity,new File(filePath))){
                    throw new IllegalArgumentException("filePath is outside the web storage directories");
                }
                // The last path segment is the file name: .../WebStorage/game/Download/p.png gives
                // p.png.
                String[]arr=filePath.split(File.separator);
                String fileName=arr[arr.length-1];
                // The album folder is Pictures/<functionalModule> on external storage; with an
                // empty module it is the Pictures folder itself.
                String albumDirName=Environment.getExternalStorageDirectory().getAbsolutePath()+"/Pictures/"+functionalModule;
                FileUtil2.copyFileToDir(activity,filePath,albumDirName,fileName);

                response.success="1";
            }catch(Exception e){
                response.error=CGSWebError.CGSWBErrorSaveImageToAlbumFailed;
                response.error.setDesc(e.getMessage());
                response.success="0";
                e.printStackTrace();
            }
            responder.respond(gson.toJson(response));}});

        //file_removeDirectory
        webView.registerHandler("file_removeDirectory", new BridgeHandler()
        {
            @Override
            public void handle(String data,final BridgeResponder responder){CGSLog.debug(logTag,"file_removeDirectory data："+data);

            BaseResponse response=new BaseResponse();
            try{
                JsonObject jsonObject=JsonUtils.parseJsonObject(data);
                String filePath=jsonObject.get("filePath").getAsString();
                File dir=new File(filePath);
                // Same containment rule as saving, but equality also passes, so a page may delete
                // a whole web directory, such as WebStorage itself, yet nothing outside them.
                if(!isInsideWebDirectories(activity,dir)){
                    throw new IllegalArgumentException("filePath is outside the web storage directories");
                }
                FileUtil2.deleteDirectory(dir);
                response.success="1";
            }catch(Exception e){
                e.printStackTrace();
                response.error=CGSWebError.CGSWBErrorDeleteFileFailed;
                response.error.setDesc(e.getMessage());
                response.success="0";
            }
            responder.respond(gson.toJson(response));}});
    }

    public void openFilePicker(){
        if(activity!=null){
            Intent intent=new Intent();
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"*/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            safedkStartActivityForResult(activity,intent,10);}}

    // Reports keyboard height changes to the page
    public void registerKeyboardListener(){
        // Needs a non-null activity, since the listener is attached to its window's view tree;
        // setActivity calls this right after setting the field.
        keyboardMonitor=new KeyboardHeightMonitor(activity);
        keyboardMonitor.setKeyboardHeightListener(new KeyboardHeightMonitor.KeyboardHeightListener(){
@Override
public void onKeyboardHeightChanged(int heightDiff){JsonObject obj=new JsonObject();
        obj.addProperty("keyboardHeight", heightDiff);
        CGSLog.debug("keyBoardHeight","keyBoardHeight:"+String.valueOf(heightDiff));
        callHandler("webview_keyboardChange",obj.toString(),new BridgeResponder(){
@Override
public void respond(String res){}
        });}
        });
        activity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardMonitor);}

    public void registerOrientationListener(){
        // Monitor values 0, 1, 2 and 3 are sent as 1, 3, 2 and 4, so a value of 1 goes out as
        // orientation 3; any other value leaves the previous code in place and sends it again.
        orientationMonitor=new OrientationMonitor(activity);
        orientationMonitor.setOrientationChangeListener(new OrientationMonitor.OrientationChangeListener(){
            @Override
public void onScreenRotated(int orientation){
        switch(orientation){
        case 0:
        screenOrientation=1;
        break;
        case 1:
        screenOrientation=3;
        break;
        case 2:
        screenOrientation=2;
        break;
        case 3:
        screenOrientation=4;
        break;
        }
        JsonObject obj=new JsonObject();
        obj.addProperty("orientation",screenOrientation);
        CGSLog.debug("CGSWebView.orientation","CGSWebView.orientation:"+String.valueOf(screenOrientation));
        callHandler("webview_screenRotate",obj.toString(),new BridgeResponder(){
@Override
public void respond(String res){}
        });}});
        // The monitor is enabled only where the device can detect orientation, and disabled
        // otherwise.
        if(orientationMonitor!=null){
            if(orientationMonitor.canDetectOrientation()){
                orientationMonitor.enable();}else{
                orientationMonitor.disable();}}}

    @Override
    public void destroy(){
        // Calls the parent destroy first, then stops orientation tracking and detaches the
        // keyboard listener; with no activity set there is no listener to detach.
        super.destroy();
        if(orientationMonitor!=null){
            orientationMonitor.disable();}
        if(this.activity!=null&&this.keyboardMonitor!=null){
            this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this.keyboardMonitor);}}

    /**
     * Sets the activity and starts both monitors; bindActivity sets the activity without them.
     */
    public void setActivity(Activity activity){
        this.activity=activity;
        registerKeyboardListener();
        registerOrientationListener();}

    public void setCgsWebViewBridgeApplicationProtocol(BridgeApplicationProtocol object){
        this.applicationProtocol=object;}

    public void setCgsWebViewBridgeDataStorageProtocol(BridgeDataStorageProtocol object){
        this.dataStorageProtocol=object;}

    /**
     * The argument is ignored; no file-operation protocol is stored.
     */
    public void setCgsWebViewBridgeFileOperationProtocol(BridgeFileOperationProtocol object){}

    public void setCgsWebViewBridgeNetworkProtocol(BridgeNetworkProtocol object){
        this.networkProtocol=object;}

    /**
     * Applies to file choices whose results arrive after this call, as the limit is read in
     * onActivityResult.
     */
    public void setFileSizeLimit(long maxLen){
        this.fileSizeLimit=maxLen;}

    public void bindActivity(Activity activity){
        this.activity=activity;}

    public void notifyAppBackgroundChange(boolean isForeground){
        JsonObject obj=new JsonObject();
        // backGround is "0" when the app is in the foreground and "1" otherwise; the page's reply
        // is ignored.
        obj.addProperty("backGround",isForeground?"0":"1");
        CGSLog.debug(logTag,"isForeground："+isForeground);
callHandler("webview_appBackgroundChange",obj.toString(),new BridgeResponder(){
@Override
public void respond(String res){}
        });}

    /**
     * Returns <filesDir>/cgs_web_view/ with a trailing slash, which onActivityResult relies on
     * when appending a file name.
     */
    public String getWebViewDirectory(Context context){
        return context.getFilesDir()+"/cgs_web_view/";}

    /**
     * Canonical paths resolve .. and symbolic links, so WebStorage/../x fails. A match needs
     * equality or the base plus a separator as prefix: <filesDir>/WebStorage/game/a.txt passes,
     * <filesDir>/WebStorage2/a.txt does not. The scratch directory's trailing slash disappears in
     * its canonical form, so both bases compare the same way.
     */
    private boolean isInsideWebDirectories(Context context,File file)throws IOException{
        String target=file.getCanonicalPath();
        String[] bases={context.getFilesDir().getAbsolutePath()+"/WebStorage",getWebViewDirectory(context)};
        for(String base:bases){
            String basePath=new File(base).getCanonicalPath();
            if(target.equals(basePath)||target.startsWith(basePath+File.separator)){
                return true;}}
        return false;}

    /**
     * Of the app's private files, a page may upload only those in the web directories or in the
     * download directory of the network protocols.
     */
    private boolean isUploadAllowed(Context context,String data){
        // Paths outside the app's data directory, the parent of filesDir, pass, as do paths in the
        // web directories or under <filesDir>/Download; for example <data>/shared_prefs/x.xml lies
        // inside the data directory but in none of those, so it is refused.
        try{
            File file=new File(JsonUtils.parseJsonObject(data).get("uploadFilePath").getAsString());
            String target=file.getCanonicalPath();
            return !target.startsWith(context.getFilesDir().getParentFile().getCanonicalPath()+File.separator)
                    ||isInsideWebDirectories(context,file)
                    ||target.startsWith(new File(context.getFilesDir(),"Download").getCanonicalPath()+File.separator);
        }catch(Exception e){
            // params that cannot be read are answered by the protocol
            return true;}}}
