package review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.review.ReviewInfo;

/**
 * Stand-in for Google Play's In-App Review manager (a Play service, not available here): a review
 * flow is requested for the app's package, and launching it shows a plain review card over the
 * activity; the flow's task completes when the card closes, without telling whether the user
 * reviewed, as Play's does.
 */
public class InAppReviewManager {

    private final Context context;

    public InAppReviewManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo(context.getPackageName()));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        TaskCompletionSource<Void> flow = new TaskCompletionSource<>();
        AlertDialog card = new AlertDialog.Builder(activity)
                .setTitle("Google Play review")
                .setMessage("Rate " + reviewInfo.getPackageName() + "\n\u2605 \u2605 \u2605 \u2605 \u2605")
                .setPositiveButton("Submit", null)
                .setNegativeButton("Not now", null)
                .create();
        card.setOnDismissListener(dialog -> flow.trySetResult(null));
        card.show();
        System.out.println("[play] review card shown for " + reviewInfo.getPackageName());
        return flow.getTask();
    }
}
