package com.tencent.ysdk.module.user;

/** Stand-in for YSDK's relation notice. */
public class UserRelationRet {}
