// Part of the stand-in for the app's backend, which cannot be had: the member's orders, refunds, messages and lists.
package stubserver;

public class MineApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
    }
}
