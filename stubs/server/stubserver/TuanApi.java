// Part of the stand-in for the app's backend, which cannot be had: group-buy deals and their orders.
package stubserver;

public class TuanApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
    }
}
