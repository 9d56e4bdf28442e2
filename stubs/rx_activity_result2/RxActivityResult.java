// Stands in for the RxActivityResult library (RxJava 2 flavour, package rx_activity_result2), which
// the registry does not serve: starts an intent for a result from an activity and emits that result
// once as an Observable.
package rx_activity_result2;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public final class RxActivityResult {
    private static final String FRAGMENT_TAG = "rx_activity_result2";

    private RxActivityResult() {
    }

    public static void register(Application application) {
        // Nothing to set up: each request adds its own headless fragment to the activity given to on().
    }

    public static Builder on(Activity activity) {
        return new Builder(activity);
    }

    public static final class Builder {
        private final Activity mActivity;

        Builder(Activity activity) {
            mActivity = activity;
        }

        /**
         * The intent is started when the Observable is subscribed to; it emits one Result and
         * completes when the started activity finishes.
         */
        public Observable<Result> startIntent(Intent intent) {
            return Observable.create(emitter -> {
                ResultFragment fragment = new ResultFragment();
                fragment.mIntent = intent;
                fragment.mEmitter = emitter;
                mActivity.getFragmentManager().beginTransaction()
                        .add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            });
        }
    }

    /**
     * Starts the intent once it is added and hands the result to the emitter. Retained, so a
     * configuration change of the activity keeps the waiting emitter.
     */
    public static class ResultFragment extends Fragment {
        private static final int REQUEST_CODE = 1;

        private Intent mIntent;
        private ObservableEmitter<Result> mEmitter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (mEmitter == null) {
                // Made again by the system after the process died: nobody waits for the result.
                remove();
                return;
            }
            try {
                startActivityForResult(mIntent, REQUEST_CODE);
            } catch (RuntimeException e) {
                remove();
                mEmitter.tryOnError(e);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            remove();
            if (mEmitter != null) {
                mEmitter.onNext(new Result(resultCode));
                mEmitter.onComplete();
            }
        }

        private void remove() {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
