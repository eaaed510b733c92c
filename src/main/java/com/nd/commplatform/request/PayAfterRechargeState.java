/*
 * Static, process-wide record of a purchase to resume after a recharge: a pay index, its buy info
 * and a separate pending index. reset clears all three, and ContentNavigator.destroy calls it.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdBuyInfo;

public class PayAfterRechargeState {
    public static final int NO_ERROR        =  0;
    public static final int NOT_SET         = -1;
    public static final int CANCELLED       = -2;
    public static final int FAILED          = -3;
    private static NdBuyInfo buyInfo        = null;
    private static int payIndex             = -1;
    private static int pendingIndex         = -1;

    /**
     * Needs ActivityRouter.getActivity to be non-null, because it marks that activity's intent
     * with a boolean extra; it also clears the pending index.
     */
    public static void setPendingPay(int payIndex, NdBuyInfo buyInfo) {
        ActivityRouter.getActivity().getIntent().putExtra("SNSBalanceNoEnoughView_payAfterRecharge", true);
        PayAfterRechargeState.payIndex = payIndex;
        PayAfterRechargeState.buyInfo = buyInfo;
        pendingIndex = -1;
    }

    public static NdBuyInfo getBuyInfo() {
        return buyInfo;
    }

    public static NdBuyInfo replaceBuyInfo(NdBuyInfo buyInfo) {
        PayAfterRechargeState.buyInfo = buyInfo;
        return PayAfterRechargeState.buyInfo;
    }

    /**
     * Only a positive index counts, so 0 and the -1 default both mean none.
     */
    public static boolean hasPendingPay() {
        return payIndex > 0;
    }

    public static void retryPendingPay() {
        if (!hasPendingPay()) {
            return;
        }
        // Hands the stored index to ActivityRouter.finishCategory with a null second argument.
        ActivityRouter.finishCategory(payIndex, null);
    }

    public static void setPendingIndex(int pendingIndex) {
        PayAfterRechargeState.pendingIndex = pendingIndex;
    }

    public static int getPendingIndex() {
        return pendingIndex;
    }

    public static void reset() {
        buyInfo = null;
        payIndex = -1;
        pendingIndex = -1;
    }
}
