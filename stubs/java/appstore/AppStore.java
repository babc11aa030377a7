// Stand-in for the app store's in-app update service (the store that MyAppActivity.RunInApp_Update
// asks whether a newer version of the app is published). There is no store to ask here, so it
// always answers that no update is available.
package appstore;

public final class AppStore
{
    public interface UpdateListener
    {
        /** availableVersionCode is the newest published version (the installed one when none). */
        void onResult(boolean updateAvailable, long availableVersionCode);
    }

    private AppStore()
    {
    }

    public static void checkForUpdate(String packageName, long installedVersionCode, UpdateListener listener)
    {
        listener.onResult(false, installedVersionCode);
    }
}
