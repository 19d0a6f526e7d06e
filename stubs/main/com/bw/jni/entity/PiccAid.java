/*
 * Stand-in for the contactless (BW) kernel's application record (com.bw.jni.entity): the fields
 * LoadParamManage fills. Amounts are longs here.
 */
package com.bw.jni.entity;

public class PiccAid {
    public byte[] AID = new byte[16];
    public byte AidLen;
    public byte SelFlag;
    public byte[] Version = new byte[2];
    public byte[] TACDefault = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDenial = new byte[5];
    public byte[] tDOL = new byte[256];
    public byte[] dDOL = new byte[256];
    public long FloorLimit;
    public long Threshold;
    public byte MaxTargetPer;
    public byte TargetPer;
    public byte OnlinePinSpt;
    public byte RandTransSel;
    public byte VelocityCheck;
    public byte FloorLimitCheck;
    public long TermLeastTransLimit;
    public byte IfContactlessOfflineTransMoneyLimitExist;
    public long ContactlessOfflineTransMoneyLimit;
    public byte IfContactlessTransMoneyLimitExist;
    public long ContactlessTransMoneyLimit;
    public byte IfTermDoCvmMoneyLimitExist;
    public long TermDoCvmMoneyLimit;
    public byte ucECTSIFlg;
    public byte ucECTSIVal;
    public byte ucECTTLFlg;
    public long ulECTTLVal;
    public byte useTMRD;
    public byte[] TMRD = new byte[8];
    public byte useTTQ;
    public byte[] TTQ = new byte[4];
    public byte useDF8B02;
    public byte[] DF8B02 = new byte[4];
    public byte useNoCVM;
    public byte[] NoCVM = new byte[1];
    public byte useTC;
    public byte[] Capability = new byte[3];
}
