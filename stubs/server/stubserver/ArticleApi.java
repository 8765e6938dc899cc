// Part of the stand-in for the app's backend, which cannot be had: discover articles and activities.
package stubserver;

public class ArticleApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
    }
}
