/*
 * Holder for an agent's name with hit, line and user ids. Each field has only a getter and a
 * setter, and the int fields stay 0 until set.
 */
package com.callatro.cta;

public class complexAgent {
    private String AgentName;
    private int HitsId;
    private int LineId;
    private int UserId;

    public String getAgentName() {
        return AgentName;
    }

    public void setAgentName(String agentName) {
        AgentName = agentName;
    }
    public int getHitsId() {
        return HitsId;
    }

    public void setHitsId(int hitsId) {
        HitsId = hitsId;
    }
    public int getLineId() {
        return LineId;
    }

    public void setLineId(int lineId) {
        LineId = lineId;
    }
    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }
}
