// Stand-in for the payment app SDK's (ru.inpas.opensdk) settlement (close day) message.
package ru.inpas.opensdk;

public class SettleMsg {
    public static class Request extends BaseRequest {
        public Request() {
            super("SETTLE");
        }
    }
}
