// Stand-in for the host platform class com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime: not the vendor code. Business views = map "<category>.netmap" (MapAPI tables); the MO -> category cache is in memory.
package com.adventnet.me.opmanager.server.businessview;

import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsLogMgr;

import java.util.Hashtable;
import java.util.Properties;

public class BusinessViewRuntime {

    private static BusinessViewRuntime instance;

    private final Hashtable<String, String> categoryOf = new Hashtable<>();

    public static synchronized BusinessViewRuntime getInstance() {
        if (instance == null) {
            instance = new BusinessViewRuntime();
        }
        return instance;
    }

    /** Adds the MO as a symbol to the view of its category (cached, else its "category" property) when that map exists. */
    public void addMapSymbols(ManagedObject mo) {
        String name = mo.getName();
        String category = name == null ? null : categoryOf.get(name);
        if (category == null) {
            category = mo.getUserProperty("category");
        }
        if (name == null || category == null) {
            return;
        }
        categoryOf.put(name, category);
        try {
            MapAPI maps = new MapAPI();
            String map = category + ".netmap";
            if (maps.doesTheMapExist(map)) {
                Properties p = new Properties();
                p.setProperty("name", name);
                p.setProperty("label", mo.getDisplayName() != null ? mo.getDisplayName() : name);
                p.setProperty("objName", name);
                p.setProperty("mapName", map);
                maps.addSymbol(map, p);
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot add the business view symbol of " + name, e);
        }
    }

    /** Records the MO under the category; a changed category moves its symbol out of the old view. */
    public void addBusinessViewSymbolsToCache(ManagedObject mo, String category) {
        String name = mo.getName();
        if (name == null) {
            return;
        }
        String old = category == null ? categoryOf.remove(name) : categoryOf.put(name, category);
        if (old != null && !old.equals(category)) {
            try {
                new MapAPI().deleteSymbol(old + ".netmap", name);
            } catch (Exception e) {
                NmsLogMgr.MISCERR.fail("Cannot move the business view symbol of " + name, e);
            }
        }
        if (category != null) {
            addMapSymbols(mo);
        }
    }
}
