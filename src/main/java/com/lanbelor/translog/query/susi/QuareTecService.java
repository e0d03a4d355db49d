/*
 * Logs each alive trigger at debug level with this service's key, then answers it exactly as the
 * SOAP service superclass does.
 */
package com.lanbelor.translog.query.susi;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.soap.SusiSoapService;
import com.lanbelor.translog.log.msg.STL;

public class QuareTecService extends SusiSoapService {

    private static final long serialVersionUID = -298082296173583298L;

    @Override
    public SusiBaseServiceImpl.StatusAliveRsp alive(STL stl, SusiService service) throws SException {
        stl.debug("received alive trigger for :" + getKey());
        return super.alive(stl, service);
    }
}
