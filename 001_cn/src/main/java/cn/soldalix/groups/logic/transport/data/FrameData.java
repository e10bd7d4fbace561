/*
 * Holds a list of frames kept as untyped objects, with no fixed element type.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class FrameData {
    public List<Object> frames;
}
