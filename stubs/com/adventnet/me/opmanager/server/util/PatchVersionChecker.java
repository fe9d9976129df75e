// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.PatchVersionChecker: not the vendor code. Tells whether Central has a custom patch a probe of the same build lacks.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashSet;
import java.util.Set;

public class PatchVersionChecker {
    private static PatchVersionChecker instance;

    public static synchronized PatchVersionChecker getInstance() {
        if (instance == null) {
            instance = new PatchVersionChecker();
        }
        return instance;
    }

    /**
     * True when Central's patch is not the probe's, or Central has custom patch issue ids (server setting
     * CUSTOM_PATCH_IDS, comma-separated) that are missing from the probe's comma-separated list.
     */
    public boolean checkforCustomPatch(String centralPatch, String probePatch, String regionID, String probeCustomPatchIds) {
        boolean patchMissing = centralPatch != null && !centralPatch.trim().isEmpty() && !centralPatch.trim().equals(probePatch == null ? "" : probePatch.trim());
        Set missingIds = ids(NmsUtil.getParameter("CUSTOM_PATCH_IDS"));
        missingIds.removeAll(ids(probeCustomPatchIds));
        if (patchMissing || !missingIds.isEmpty()) {
            NmsLogMgr.MISCERR.log("Probe " + regionID + " lacks Central's patch " + centralPatch + " (probe: " + probePatch + "), custom patch ids " + missingIds, 2);
            return true;
        }
        return false;
    }

    private static Set ids(String list) {
        Set s = new HashSet();
        if (list != null) {
            for (String id : list.split(",")) {
                if (!id.trim().isEmpty()) {
                    s.add(id.trim());
                }
            }
        }
        return s;
    }
}
