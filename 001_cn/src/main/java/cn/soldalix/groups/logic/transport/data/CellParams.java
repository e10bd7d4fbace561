/*
 * Holds a cell id with a params string and a code, all as public fields.
 */
package cn.soldalix.groups.logic.transport.data;

public class CellParams {
    public Long cellId;
    public String params;
    public String code;
}
