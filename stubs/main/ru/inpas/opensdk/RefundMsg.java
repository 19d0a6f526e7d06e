// Stand-in for the payment app SDK's (ru.inpas.opensdk) refund message.
package ru.inpas.opensdk;

public class RefundMsg {
    public static class Request extends BaseRequest {
        public Request() {
            super("REFUND");
        }

        public void setAmount(long amount) {
            this.amount = amount;
        }

        public void setOrgAmount(long originalAmount) {
            this.originalAmount = originalAmount;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setOrgRefNo(String rrn) {
            this.rrn = rrn;
        }

        public void setAuthCode(String authCode) {
            this.authCode = authCode;
        }
    }
}
