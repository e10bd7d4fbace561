/*
 * Callback taking a running total, a sample interval and that sample's amount.
 */
package cn.soldalix.groups.utils;

public interface SampleListener {
    void onSample(long totalDownloaded, int sampleInterval, long sampleDownloaded);
}
