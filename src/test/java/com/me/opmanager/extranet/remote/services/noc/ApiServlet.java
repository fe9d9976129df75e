package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The product's API servlet (its web layer is not part of this code base), mapped at /api/* in a test home's web.xml.
 * On Central it hands an API client's request to DistributedNocUtil.handleCSRequest; on a probe it answers with what
 * it was asked.
 */
public class ApiServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Role 1 is taken as Central; any other role answers as a probe.
        if (NmsUtil.getServerRole() == 1) {
            // The flag is set on the session before the request is handed on.
            req.getSession().setAttribute("isAPIClient", true);
            try {
                DistributedNocUtil.getInstance().handleCSRequest(req, resp);
            } catch (Exception e) {
                // Wrapped because doGet may only throw IOException or ServletException.
                throw new IOException(e);
            }
            return;
        }
        resp.setContentType("application/json");
        // JSONObject.put with a null value removes the key, so parameters that are absent do not
        // appear in the JSON.
        resp.getWriter().write(new JSONObject().put("probe", NOCServerCommAPI.getInstance().getRegionID()).put("uri", req.getRequestURI())
                .put("device", req.getParameter("probeReqValue")).put("probeApiKey", req.getParameter("probeApiKey")).toString());
    }
}
