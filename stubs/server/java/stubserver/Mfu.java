// Stand-in for the fintech gateway's MFU API (/mfu/v1/): the paths of that area, computed from the seed data and what the app has sent.
package stubserver;

class Mfu {

    static void register(StubServer s) {
    }
}
