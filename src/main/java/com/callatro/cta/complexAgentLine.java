/*
 * Holder for one agent on a line: id, agent name, line name and an active flag. It has accessors
 * only; the flag's are isActive and setActive, and the id stays 0 until set.
 */
package com.callatro.cta;

public class complexAgentLine  {
    private int LineAgentId;
    private String AgentName;
    private String LineName;
    private boolean IsActive;

    public int getLineAgentId() {
        return LineAgentId;
    }

    public void setLineAgentId(int lineAgentId) {
        LineAgentId = lineAgentId;
    }

    public String getAgentName() {
        return AgentName;
    }

    public void setAgentName(String agentName) {
        AgentName = agentName;
    }

    public String getLineName() {
        return LineName;
    }

    public void setLineName(String lineName) {
        LineName = lineName;
    }

    public boolean isActive() {
        return IsActive;
    }

    public void setActive(boolean active) {
        IsActive = active;
    }
}
