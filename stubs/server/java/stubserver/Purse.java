// Stand-in for the My Purse paths: the purse folios and the ICICI API (/icici/v1/): the paths of that area, computed from the seed data and what the app has sent.
package stubserver;

class Purse {

    static void register(StubServer s) {
    }
}
