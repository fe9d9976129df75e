// Stand-in for the host platform class com.adventnet.nms.poll.Collector: not the vendor code. Holds the running poll manager (set when the PollAPI is created).
package com.adventnet.nms.poll;

public class Collector {

    public static PollMgr pollmgr = null;
}
