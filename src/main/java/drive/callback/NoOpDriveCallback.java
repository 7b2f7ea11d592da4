/*
 * Supplies an empty body for each handler inherited from AppUpdateSession, so every notification
 * that reaches an instance is accepted and dropped without side effects. The DataHolder, Contents
 * and Status arguments passed in are neither read, stored nor closed here.
 */
package drive.callback;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.drive.Contents;

import java.util.List;

/**
 * Callback whose handlers all do nothing; subclasses override only what they need.
 */
public class NoOpDriveCallback extends AppUpdateSession {
    @Override
    public void onDataPairLoaded(DataHolder first, DataHolder second) {

    }

    @Override
    public void onDataHolderFetched(DataHolder dataHolder) {

    }

    @Override
    public void onDataReceived(DataHolder dataHolder) {

    }

    @Override
    public void onContentsReceived(DataHolder dataHolder, Contents contents) {

    }

    @Override
    public void onDataUpdated(DataHolder dataHolder) {

    }

    /**
     * The invite id and all three Contents arguments are ignored; a subclass that needs any of
     * them must override this method.
     */
    @Override
    public void onFileCreated(DataHolder dataHolder, String inviteId, Contents contentsWriteable, Contents contentsReadable, Contents contentsThird) {

    }

    /**
     * The raw List carries no element type, so an override must cast its items itself.
     */
    @Override
    public void onListResult(Status status, String nextPageToken, List metadataBuffer) {

    }

    @Override
    public void onDataDeleted(DataHolder dataHolder) {

    }

    @Override
    public void onDataSynced(DataHolder dataHolder) {

    }

    @Override
    public void onDataRead(DataHolder dataHolder) {

    }

    @Override
    public void onDataLoaded(DataHolder dataHolder) {

    }

    /**
     * The status code and folder id are dropped, so errors reported here go unnoticed unless
     * overridden.
     */
    @Override
    public void onErrorCode(int statusCode, String parentFolderId) {

    }

    @Override
    public void onDataQueried(DataHolder dataHolder) {

    }

    @Override
    public void onStatusCode(int statusCode) {

    }

    @Override
    public void onStatusMessage(Status status, String messageId) {

    }

    @Override
    public void onDataWritten(DataHolder dataHolder) {

    }

    @Override
    public void onDataChanged(DataHolder dataHolder) {

    }

    @Override
    public void onFailure(int inviteId, String statusCode) {

    }

    @Override
    public void onDone() {

    }
}
