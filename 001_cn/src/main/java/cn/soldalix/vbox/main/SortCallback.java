/*
 * Applies a finished SortTask: it sets the service's device map, the sorted list and scanResults
 * on the fragment, on the thread that MGApp.postToMain targets.
 */
package cn.soldalix.vbox.main;

class SortCallback implements Runnable {
    final SortTask task;

    SortCallback(SortTask task) {
        this.task= task;
    }

    @Override
    public void run() {
        task.fragment.deviceMap = task.bleService.deviceMap;
        task.fragment.deviceAdapter.setDevices(task.list);
        task.fragment.deviceAdapter.notifyDataSetChanged();
        task.fragment.scanResults = task.list;

    }
}
