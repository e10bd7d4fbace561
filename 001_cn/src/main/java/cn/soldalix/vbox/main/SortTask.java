/*
 * Sorts a device list on whichever thread runs it, newest first by time plus hit count, then
 * passes itself to SortCallback through MGApp.postToMain so the fragment receives the result.
 */
package cn.soldalix.vbox.main;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.transport.data.BleDevice;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SortTask implements Runnable {
    final BleScanFragment fragment;
    final List list;
    final BLEServices bleService;

    SortTask(BleScanFragment fragment, List list, BLEServices bleService) {
        this.fragment= fragment;
        this.list= list;
        this.bleService= bleService;
    }

    @Override
    public void run() {
        // Collections.sort reorders the given list in place; SortCallback then hands that same
        // list object to the fragment.
        Collections.sort(list, new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice o1, BleDevice o2) {
                // The arguments are swapped for descending order: if o1 sums to 100 and o2 to 200,
                // compareLong(200, 100) is 1, so o2 comes first.
                return BleScanFragment.compareLong((o2.time + o2.hitCount), (o1.time + o1.hitCount));
            }
        });
        MGApp.postToMain(new SortCallback(this));
    }
}
