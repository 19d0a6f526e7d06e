// Stand-in for the payment app SDK's (ru.inpas.opensdk) sale message.
package ru.inpas.opensdk;

public class SaleMsg {
    public static class Request extends BaseRequest {
        public Request() {
            super("SALE");
        }

        public void setAmount(long amount) {
            this.amount = amount;
        }

        public void setCurrencyCode(String currency) {
            this.currency = currency;
        }
    }
}
