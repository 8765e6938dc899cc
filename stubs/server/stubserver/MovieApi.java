// Part of the stand-in for the app's backend, which cannot be had: movies and their reviews.
package stubserver;

public class MovieApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
    }
}
