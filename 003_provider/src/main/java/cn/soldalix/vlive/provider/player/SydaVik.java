/*
 * Both classes are plain holders. The native wrappers are created with each object, while handle,
 * recording and living are public fields set from outside. isInit and isLiving only read those
 * fields.
 */
package cn.soldalix.vlive.provider.player;

import com.daniulive.sydavik.SmartPublisherJniV2;
import com.daniulive.sydavik.SydaVikJniV2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One player of a pull URL, with the publishers that relay it, keyed by relay URL. A handle of 0
 * means that the native object is not open.
 */
public class SydaVik {

    public final SydaVikJniV2 player = new SydaVikJniV2();
    public long handle;
    /**
     * Not final, unlike relayStreamUrl, so the pull URL can be replaced on the same object.
     */
    public String playUrl;
    public boolean recording;
    /**
     * A ConcurrentHashMap, so isLiving can iterate while publishers are added or removed.
     */
    public final Map<String, SmartPublisher> publisherMap = new ConcurrentHashMap<>();

    public SydaVik(String playUrl) {
        this.playUrl = playUrl;
    }

    public boolean isInit() {
        return handle != 0;
    }

    /**
     * True while at least one of its publishers is relaying the stream.
     */
    public boolean isLiving() {
        for (SmartPublisher smartPublisher : publisherMap.values()) {
            if (smartPublisher.living) {
                return true;
            }
        }
        return false;
    }

    public static class SmartPublisher {
        public final SmartPublisherJniV2 publisher = new SmartPublisherJniV2();
        public long handle;
        public final String relayStreamUrl;
        public boolean living;

        public SmartPublisher(String relayStreamUrl) {
            this.relayStreamUrl = relayStreamUrl;
        }

        public boolean isInit() {
            return handle != 0;
        }
    }
}
