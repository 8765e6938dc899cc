// Part of the stand-in for the app's backend, which cannot be had: cinemas, filters, dates and showtimes.
package stubserver;

public class CinemaApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
    }
}
