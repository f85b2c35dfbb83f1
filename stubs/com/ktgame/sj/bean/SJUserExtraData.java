package com.ktgame.sj.bean;

/** Stand-in for the SJSDK host's role data that the game submits. */
public class SJUserExtraData {
    private final int dataType;
    private final String roleID;
    private final String roleName;
    private final String roleLevel;
    private final int serverID;
    private final String serverName;

    public SJUserExtraData(int dataType, String roleID, String roleName, String roleLevel, int serverID, String serverName) {
        this.dataType = dataType;
        this.roleID = roleID;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverID = serverID;
        this.serverName = serverName;
    }

    public int getDataType() { return dataType; }
    public String getRoleID() { return roleID; }
    public String getRoleName() { return roleName; }
    public String getRoleLevel() { return roleLevel; }
    public int getServerID() { return serverID; }
    public String getServerName() { return serverName; }
}
