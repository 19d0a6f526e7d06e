/*
 * Defines integer codes for POS transaction types, plus an Android IntDef annotation listing the
 * codes lint accepts where a parameter or field is marked @TransactionType. Each code is built
 * from OFFSET (0x100) or TYPEBEGIN (0x101) plus a small step, so several names share the same
 * number. Because retention is SOURCE, the annotation exists only for compile-time checks, and at
 * runtime an int carries no hint of which name produced it.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({TransactionType.MSC_PAY,TransactionType.ONLINE_PAY,
        TransactionType.ONLINE_INQUIRY,TransactionType.ONLINE_CREDIT_FOR_LOAD,
        TransactionType.OFFLINE_INQUIRY,TransactionType.ONLINE_CANCEL,
        TransactionType.GET_TRACK2,TransactionType.PRE_AUTH,
        TransactionType.PRE_AUTH_COMPLETE_REQUEST, TransactionType.PRE_AUTH_CANCEL,
        TransactionType.PRE_AUTH_COMPLETE_NOTIFIATION, TransactionType.PRE_AUTH_COMPLETE_CANCEL,
        TransactionType.NO_PBOC, TransactionType.READ_IC_CARD_OFFLINE_INFO,
        TransactionType.ONLINE_CREDIT_FOR_CIRCLE,
        TransactionType.FUN_SALE, TransactionType.FUN_SALEVOID,
        TransactionType.FUN_REFUND, TransactionType.FUN_PREAUTH,
        TransactionType.FUN_PREAUTH_VOID, TransactionType.FUN_PREAUTH_COMPLETE_NOTIFY,
        TransactionType.FUN_PREAUTH_COMPLETE_REQUEST, TransactionType.FUN_PREAUTH_COMPLETE_REQUEST_VOID,
        TransactionType.FUN_PREAUTH_QUERY, TransactionType.FUN_HAND_PREAUTHVOID,
        TransactionType.FUN_HAND_PREAUTHCOMPLETE, TransactionType.FUN_HAND_PREAUTHCOMPLETE_VOID,
        TransactionType.FUN_STAGE_SALE, TransactionType.FUN_STAGE_SALEVOID,
        TransactionType.FUN_STAGE_REFUND, TransactionType.FUN_FIND_SIGN,
        TransactionType.FUN_FIND_SIGN_REQUEST, TransactionType.FUN_FIND_CHECK,
        TransactionType.FUN_FIND_COLLECTION, TransactionType.FUN_CASH_COLLECTION,
        TransactionType.FUN_UPCASH_SALE_CL, TransactionType.FUN_UPCASH_SALE,
        TransactionType.FUN_UPCASH_QUERY_BALANCE, TransactionType.FUN_UPCASH_QUERY_DETAIL,
        TransactionType.FUN_UPCASH_OFFLINE_REFUND, TransactionType.FUN_QUERYBALANCE,
        TransactionType.FUN_EC_TRANSFER_CASH, TransactionType.FUN_EC_TRANSFER_FROM,
        TransactionType.FUN_EC_TRANSFER_NOFROM, TransactionType.FUN_EC_TRANSDER_CASH_VOID,
        TransactionType.FUN_CASHBACK, TransactionType.FUN_RUPAY_UPDATE_BALANCE
        })
@Retention(RetentionPolicy.SOURCE)
public @interface TransactionType {

    // Every code lies above 0xFF; MSC_PAY, for example, is 0x01 + 0x100 = 0x101.
    int OFFSET = 0x00000100;
    // TYPEBEGIN equals MSC_PAY (0x101), and the codes that step from it add one more, so FUN_SALE
    // is 0x101 + 0x01 = 0x102.
    int TYPEBEGIN = 0x00000001 + OFFSET;
    int MSC_PAY = 0x00000001 + OFFSET;
    int ONLINE_PAY = 0x00000002 + OFFSET;
    int ONLINE_INQUIRY = 0x00000003 + OFFSET;
    int ONLINE_CREDIT_FOR_LOAD = 0x00000004 + OFFSET;
    int OFFLINE_INQUIRY = 0x00000005 + OFFSET;
    int ONLINE_CANCEL = 0x00000006 + OFFSET;
    int GET_TRACK2 = 0x00000007 + OFFSET;
    // 预授权函数
    int PRE_AUTH = 0X00000008 + OFFSET;
    // Declared out of numeric order: the completion notification is 0x10B, while the completion
    // request is 0x109.
    int PRE_AUTH_COMPLETE_NOTIFIATION = 0X0000000B + OFFSET;
    int PRE_AUTH_COMPLETE_REQUEST = 0X00000009 + OFFSET;
    int PRE_AUTH_CANCEL = 0X0000000A + OFFSET;
    int PRE_AUTH_COMPLETE_CANCEL = 0X0000000C + OFFSET;

    // This group steps from OFFSET rather than TYPEBEGIN, so FUN_PREAUTH is 0x105, the same number
    // as OFFLINE_INQUIRY. A switch cannot list two such names as separate case labels.
    int FUN_PREAUTH = 0x00000005 + OFFSET;
    int FUN_PREAUTH_VOID = 0x00000006 + OFFSET;
    int FUN_PREAUTH_COMPLETE_REQUEST = 0x00000008 + OFFSET;
    int FUN_PREAUTH_COMPLETE_REQUEST_VOID = 0x00000009 + OFFSET;
    int FUN_PREAUTH_QUERY = 0x0000000A + OFFSET;
    int FUN_HAND_PREAUTHVOID = 0x0000000B + OFFSET;
    int FUN_HAND_PREAUTHCOMPLETE = 0x0000000C + OFFSET;
    int FUN_HAND_PREAUTHCOMPLETE_VOID = 0x0000000D + OFFSET;

    // NO_PBOC is 0x10D, the same as FUN_HAND_PREAUTHCOMPLETE_VOID.
    int NO_PBOC = 0x0000000D + OFFSET;

    // FUN_SALE (0x102), FUN_SALEVOID (0x103) and FUN_REFUND (0x104) share their numbers with
    // ONLINE_PAY, ONLINE_INQUIRY and ONLINE_CREDIT_FOR_LOAD.
    int FUN_SALE = TYPEBEGIN + 0x00000001; // 消费
    int FUN_SALEVOID = TYPEBEGIN + 0x00000002; // 消费撤销
    int FUN_REFUND = TYPEBEGIN + 0x00000003; // 退货 online
    int FUN_PREAUTH_COMPLETE_NOTIFY = TYPEBEGIN + 0x00000006; // 预授权完成通知
    int FUN_STAGE_SALE = TYPEBEGIN + 0x0000000D; // 分期付款
    int FUN_STAGE_SALEVOID = TYPEBEGIN + 0x0000000E; // 分期付款撤销
    // READ_IC_CARD_OFFLINE_INFO and ONLINE_CREDIT_FOR_CIRCLE reuse the steps of FUN_STAGE_SALE and
    // FUN_STAGE_SALEVOID, giving 0x10E and 0x10F.
    int READ_IC_CARD_OFFLINE_INFO = TYPEBEGIN + 0x0000000D; // 读取IC卡离线信息
    int ONLINE_CREDIT_FOR_CIRCLE = TYPEBEGIN + 0x0000000E; // 联机圈存
    int FUN_STAGE_REFUND = TYPEBEGIN + 0x0000000F; // 退货 分期付款

    // From here the step rises by one per entry: FUN_FIND_SIGN is 0x101 + 0x10 = 0x111 and
    // FUN_QUERYBALANCE is 0x11B. Steps 0x1B to 0x1D are not used.
    int FUN_FIND_SIGN = TYPEBEGIN + 0x00000010;
    int FUN_FIND_SIGN_REQUEST = TYPEBEGIN + 0x00000011;
    int FUN_FIND_CHECK = TYPEBEGIN + 0x00000012;
    int FUN_FIND_COLLECTION = TYPEBEGIN + 0x00000013;
    int FUN_CASH_COLLECTION = TYPEBEGIN + 0x00000014;
    int FUN_UPCASH_SALE_CL = TYPEBEGIN + 0x00000015;//闪付基础交易
    int FUN_UPCASH_SALE = TYPEBEGIN + 0x00000016;   //闪付消费
    int FUN_UPCASH_QUERY_BALANCE = TYPEBEGIN + 0x00000017;//闪付账户信息查询
    int FUN_UPCASH_QUERY_DETAIL = TYPEBEGIN + 0x00000018;//闪付账户详单查询
    int FUN_UPCASH_OFFLINE_REFUND = TYPEBEGIN + 0x00000019;//闪付离线退货
    int FUN_QUERYBALANCE = TYPEBEGIN + 0x0000001A;
    int FUN_EC_TRANSFER_CASH = TYPEBEGIN + 0x0000001E;
    int FUN_EC_TRANSFER_FROM = TYPEBEGIN + 0x0000001F;
    int FUN_EC_TRANSFER_NOFROM = TYPEBEGIN + 0x00000020;
    int FUN_EC_TRANSDER_CASH_VOID = TYPEBEGIN + 0x00000021;
    int FUN_CASH = TYPEBEGIN + 0x00000022;

    //Rupay
    int FUN_RUAPY_VOID = TYPEBEGIN + 0x00000023;
    int FUN_RUAPY_BALANCE_ENQUIRY = TYPEBEGIN + 0x00000024;//Rupay余额查询
    int FUN_RUAPY_MONEY_ADD = TYPEBEGIN + 0x00000025;//Rupay圈存
    // Uses step 0x27, while FUN_CASHBACK below takes 0x26, so the cashback code comes first in
    // numeric order.
    int FUN_RUPAY_UPDATE_BALANCE = TYPEBEGIN + 0x00000027;

    //others
    int FUN_CASHBACK = TYPEBEGIN + 0x00000026;          //现金回馈

}
