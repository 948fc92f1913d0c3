// Stand-in for the company site's holdings and goals services and the vendor site's NAV lookup: the paths of that area, computed from the seed data and what the app has sent.
package stubserver;

class Holdings {

    static void register(StubServer s) {
    }
}
