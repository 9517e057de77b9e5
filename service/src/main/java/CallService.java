/*
 * Passes the request XML string to WebServiceCallHelper.callService and returns whatever it
 * returns, unchanged.
 */
import com.obdenix.spirit.service.core.impl.webservice.WebServiceCallHelper;

public class CallService  {

    public String call(String requestXmlData)
    {
        return WebServiceCallHelper.callService(requestXmlData);
    }
}
