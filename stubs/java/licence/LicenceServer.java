// Stand-in for the maker's licence server, which cannot be had here. It issues no registration:
// every request is refused, so the app's licence check stays in force.
package licence;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenceServer
{
    private LicenceServer()
    {
    }

    /** Asks for a registration of appId on this device; answers {"CODE","MESSAGE"[,"KEY"]}. */
    public static JSONObject Register(String appId, String deviceId) throws JSONException
    {
        JSONObject reply = new JSONObject();
        reply.put("CODE", "1");
        reply.put("MESSAGE", "Registration refused: this device holds no licence for " + appId + ".");
        return reply;
    }
}
