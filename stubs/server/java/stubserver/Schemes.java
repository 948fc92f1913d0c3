// Stand-in for the vendor site's scheme masters and scheme search, and the company site's cart services: the paths of that area, computed from the seed data and what the app has sent.
package stubserver;

class Schemes {

    static void register(StubServer s) {
    }
}
