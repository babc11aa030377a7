// Stand-in for the Sunmi printer service interface (the AIDL woyou.aidlservice.jiuiv5.IWoyouService
// that Sunmi devices bind to). Only the call MyPrinter makes is here; nothing implements it in the
// app, and MyAppActivity.woyouService stays null where no Sunmi service is bound.
package woyou.aidlservice.jiuiv5;

import android.os.RemoteException;

public interface IWoyouService
{
    /** Sends raw ESC/POS bytes to the built-in printer; the outcome is reported to callback. */
    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;
}
