/* A small stand-in for the Android support library (android.support.v4), written for this app:
 * FragmentActivity's link to its fragment host. */
package android.support.v4.app;

public class FragmentController {
    public final FragmentHostCallback mHost;

    FragmentController(FragmentHostCallback host) {
        mHost = host;
    }
}
