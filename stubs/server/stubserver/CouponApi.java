// Part of the stand-in for the app's backend, which cannot be had: vouchers and red packets.
package stubserver;

public class CouponApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
    }
}
