// Part of the stand-in for the app's backend, which cannot be had: feedback, agreement pages, push token and the bank e-account.
package stubserver;

public class MiscApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
    }
}
