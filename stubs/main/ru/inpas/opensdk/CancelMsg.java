// Stand-in for the payment app SDK's (ru.inpas.opensdk) cancel (void) message.
package ru.inpas.opensdk;

public class CancelMsg {
    public static class Request extends BaseRequest {
        public Request() {
            super("CANCEL");
        }

        public void setVoucherNo(int voucherNo) {
            this.voucherNo = voucherNo;
        }

        public void setAmount(long amount) {
            this.amount = amount;
        }

        public void setOriginalAmount(long originalAmount) {
            this.originalAmount = originalAmount;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setOperType(int operType) {
            this.operType = operType;
        }

        public void setOrgRefNo(String rrn) {
            this.rrn = rrn;
        }

        public void setAuthCode(String authCode) {
            this.authCode = authCode;
        }
    }
}
