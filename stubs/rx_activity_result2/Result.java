// Stands in for the result type of the RxActivityResult library (package rx_activity_result2):
// the result code the started activity finished with.
package rx_activity_result2;

public class Result {
    private final int mResultCode;

    Result(int resultCode) {
        mResultCode = resultCode;
    }

    public int resultCode() {
        return mResultCode;
    }
}
