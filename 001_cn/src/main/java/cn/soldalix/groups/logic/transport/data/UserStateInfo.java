/*
 * Holds a user state, its value, a begin time and a boxed duration; it has no accessors, so
 * mapping fills it.
 */
package cn.soldalix.groups.logic.transport.data;

public class UserStateInfo {

    /**
     * 开始时间
     */
    private String beginTime;

    /**
     * 持续时间
     */
    private Integer duration;

    /**
     * 状态
     */
    private String state;

    /**
     * 状态值
     */
    private String value;
}
