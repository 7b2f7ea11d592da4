/*
 * Lets a Unity game share text, a photo, a video or a link to Twitter through the singleton
 * helper. Results come back through UnitySendMessage to the game object set by setGameObject.
 * shareTwitterKit installs shareListener as the helper's delegate before each share, while
 * shareTwitterNoCallBack does not set a delegate.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.twitter.ObterexTwitterHelper;
import com.unity3d.player.UnityPlayer;

public class ObterexTwitterWrapper {
    private static String gameObject;

    public static void setGameObject(String gameObject) {
        ObterexTwitterWrapper.gameObject = gameObject;
    }
    public static void shareTwitterKit(String text, String photoUri, String videoUri,String link) {
        ObterexTwitterHelper.getInstance().setDelegate(shareListener);
        ObterexTwitterHelper.getInstance().shareToTwitterKit( text,  photoUri,  videoUri, link);
    }
    public static void shareTwitterNoCallBack(String text, String photoUri, String videoUri) {
        ObterexTwitterHelper.getInstance().shareToTwitter(text,photoUri,videoUri);
    }
    private static ObterexTwitterHelper.TwitterShareCallBack shareListener = new ObterexTwitterHelper.TwitterShareCallBack() {
        @Override
        public void onSuccess(String post_id) {
            // Builds {"post_id": "<id>"} by string concatenation, inserting the id exactly as
            // received.
            String sucessStr = "{\"post_id\": "+ "\""+post_id+"\"" + "}";
            UnityPlayer.UnitySendMessage(gameObject, "OnShareSuccess",sucessStr);
        }

        @Override
        public void onFailure(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject,"OnShareFail",error.toJsonString());

        }

        @Override
        public void onCannel() {
            // A cancelled share reuses the OnShareFail message, so Unity can tell it apart only by
            // the TwitterShareCannel error payload.
            UnityPlayer.UnitySendMessage(gameObject,"OnShareFail",ObterexError.TwitterShareCannel.toJsonString());


        }
    };
}
