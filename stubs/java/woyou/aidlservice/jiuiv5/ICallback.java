// Stand-in for the Sunmi printer service's callback interface (the AIDL
// woyou.aidlservice.jiuiv5.ICallback the service reports results to). The methods do nothing
// unless an implementation overrides them.
package woyou.aidlservice.jiuiv5;

import android.os.RemoteException;

public interface ICallback
{
    default void onRunResult(boolean isSuccess) throws RemoteException
    {
    }

    default void onReturnString(String result) throws RemoteException
    {
    }

    default void onRaiseException(int code, String msg) throws RemoteException
    {
    }

    default void onPrintResult(int code, String msg) throws RemoteException
    {
    }
}
