package com.ktgame.sj.bean;

/** Stand-in for the SJSDK host's pay params that its pay module hands on. */
public class SJPayParams {
    private final int price;
    private final String productName;
    private final String productDesc;
    private final String orderID;
    private final String serverName;
    private final String roleName;

    public SJPayParams(int price, String productName, String productDesc, String orderID, String serverName, String roleName) {
        this.price = price;
        this.productName = productName;
        this.productDesc = productDesc;
        this.orderID = orderID;
        this.serverName = serverName;
        this.roleName = roleName;
    }

    public int getPrice() { return price; }
    public String getProductName() { return productName; }
    public String getProductDesc() { return productDesc; }
    public String getOrderID() { return orderID; }
    public String getServerName() { return serverName; }
    public String getRoleName() { return roleName; }
}
