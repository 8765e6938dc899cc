// Part of the stand-in for the app's backend, which cannot be had: seats, snacks, ticket orders and their payment.
package stubserver;

public class OrderApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
    }
}
