/*
 * Request body carrying a list of numeric ids.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class IdListRequest {
    public List<Long> idList;
}
