/*
 * Server reply that adds one Boolean flag to the base code and message.
 */
package cn.soldalix.groups.logic.transport.data;

public class FlagResponse extends BaseResponse {
    private Boolean flag;

    public Boolean getFlag() {return this.flag;}

}
