/*
 * Request body naming a terminal by id and type and carrying a list of CardPunchRecord entries;
 * toJson nests each record's fields under cards.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import cn.soldalix.groups.utils.GsonUtils;

/**
 * 卡记录Req
 */
public class TerminalCardsReq {
    private String terminalId;
    private String terminalType;
    private List<CardPunchRecord> cards;

    public String toJson() {
        return GsonUtils.getGson().toJson(this);
    }
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
    public void setCards(List<CardPunchRecord> cards) {
        this.cards = cards;
    }
    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

}
