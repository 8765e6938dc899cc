// Part of the stand-in for the app's backend, which cannot be had: movie cards, recharges and the balance.
package stubserver;

public class CardApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
    }
}
