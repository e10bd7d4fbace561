/*
 * Lazily creates one shared BoundedThreadPool with 5 core and 5 maximum threads; the second null
 * check under the class lock stops concurrent first callers from creating two.
 */
package cn.soldalix.groups.utils;

public class ThreadPoolManager {

    static BoundedThreadPool instance;
    public static BoundedThreadPool getThreadPool() {
        if(instance==null) {
            synchronized (ThreadPoolManager.class) {
                if(instance == null) {
                    instance = new BoundedThreadPool(5, 5);
                }
            }
        }
        return instance;
    }
}
